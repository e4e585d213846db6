package com.solranor.bio_x.Extras

import android.content.Context
import android.location.Address
import android.location.Geocoder
import java.util.Locale

/**
 * Turns a location into its first address with Geocoder, run on a background thread; the
 * listener hears the address, or onError when there is none.
 */
class GetAddrFromLatLog(private val context: Context, private val latitude: Double, private val longitude: Double) : Runnable {

    interface AddressListener {
        fun onAddressFound(address: Address)
        fun onError()
    }

    private var listener: AddressListener? = null

    fun setAddressListener(listener: AddressListener) {
        this.listener = listener
    }

    override fun run() {
        val address = try {
            @Suppress("DEPRECATION")
            Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1)?.firstOrNull()
        } catch (e: Exception) {
            null
        }
        if (address != null) listener?.onAddressFound(address) else listener?.onError()
    }
}
