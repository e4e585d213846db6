/*
 * Runs the app's main activity. It builds the bottom-tab navigation, asks for notification and
 * location permissions, and turns the last known location into an address on a background thread.
 * It also schedules "migration nearly done" alerts as Runnables on a main-thread Handler. Each
 * alert is tagged with a ReferenceItem kept in referencesMap under the test's end-of-migration
 * timestamp, so rescheduleNotificationForAllTests can drop every alert and post one per migrating
 * test. Settings live in UserDefaults.standard, and a local "fullResetRequested" broadcast,
 * handled only between onResume and onPause, wipes them. onCreate must run before anything
 * schedules alerts, because it sets up the handler, referencesMap and location client.
 */
package com.solranor.bio_x

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.solranor.bio_x.Extras.GetAddrFromLatLog
import com.solranor.bio_x.UserDefaults.UserDefaults
import com.solranor.bio_x.databinding.MainActivityBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Implements UNUserNotificationCenter itself, so the handler and referencesMap that interface asks
 * for are this activity's own fields, set up in onCreate.
 */
class AppDelegate: AppCompatActivity(), UNUserNotificationCenter {
    companion object {
        private const val TAG = "AppDelegate"
        /**
         * The same id names both the builder's channel and the channel created in the alert
         * Runnable; the two must match for alerts to use that channel's sound and importance.
         */
        const val CHANNEL_ID = "com.solranor.bio_x"
    }

    private lateinit var binding: MainActivityBinding
    lateinit var bottomNavigationView: BottomNavigationView
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Points at this activity once onCreate runs; until then fullResetRequested skips the
     * pending-request cleanup through the safe call.
     */
    private var userNotificationCenter: UNUserNotificationCenter? = null
    /**
     * Bound to the main looper in onCreate, so every alert Runnable runs on the UI thread; reading
     * it before onCreate throws because it is lateinit.
     */
    override lateinit var handler: Handler
    /**
     * Keyed by endOfMigrationMilliStamp, so two tests ending at the same millisecond share one
     * entry and the later put replaces the token.
     */
    override lateinit var referencesMap: MutableMap<Long, UNUserNotificationCenter.ReferenceItem>
    /**
     * The two request codes must differ because onRequestPermissionsResult tells the location and
     * notification answers apart only by these values.
     */
    private val locationPermissionCode = 2
    private val postNotificationPermissionCode = 4

    /**
     * to check if location service is on or not
     */
    private fun isLocationEnabled(): Boolean {
        val locationManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // True if either the GPS or the network provider is on.
        return locationManager.isProviderEnabled(
            LocationManager.GPS_PROVIDER
        ) || locationManager.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER
        )
    }

    private fun checkLocationPermissions(): Boolean {
        Log.e("permission", "checkLocationPermissions")
        // Either coarse or fine access is enough to count as permitted.
        return ActivityCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun checkPostNotificationPermissions(): Boolean {
        Log.e("permission", "checkPostNotificationPermissions")
        return ActivityCompat.checkSelfPermission(this,
            Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestLocationPermissions() {
        Log.e("permission", "requestLocationPermissions")
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ),
            locationPermissionCode
        )
    }

    private fun requestPostNotificationPermissions() {
        Log.e("permission", "requestPostNotificationPermissions")
        ActivityCompat.requestPermissions(
            this,
            arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
            postNotificationPermissionCode
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray)
    {
        DWTrace("onRequestPermissionsResult [AppDelegate]")
        // Only grantResults[0], the coarse entry, is checked; on a grant getLocation runs again
        // and now passes its permission check, while a denial does nothing until the next
        // getLocation call asks again.
        if (requestCode == locationPermissionCode) {
            Log.e("permission", "locationPermissionCode")
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("location", "permissionCode ok")
                getLocation()
            }
        }
        if (requestCode == postNotificationPermissionCode) {
            Log.e("permission", "postNotificationPermissionCode")
            // A grant is only logged; each alert checks the permission again when it fires.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("postNotification", "permissionCode ok")
            }
        }
    }

    /**
     * The lint warning is suppressed because checkLocationPermissions guards the lastLocation call
     * below.
     */
    @SuppressLint("MissingPermission")
    private fun getLocation() {
        if (checkLocationPermissions()) {
            if (isLocationEnabled()) {
                // The listener is bound to this activity, so the Tasks API drops it when the
                // activity stops; the cached location can be null when the device has no recent
                // fix.
                fusedLocationClient.lastLocation.addOnCompleteListener(
                    this
                ) { task ->
                    // A failed task (a location services error) has no result and counts as no fix.
                    val location: Location? = if (task.isSuccessful) task.result else null
                    if (location != null) {
                        // Each fix gets its own thread. quitSafely right after posting still lets
                        // the already queued lookup run before the looper ends, so the thread
                        // exits once the address work is done.
                        val mHandlerThread = HandlerThread("getAddr")
                        mHandlerThread.start()
                        val threadHandler = Handler(mHandlerThread.looper)
                        val addressRunnable = GetAddrFromLatLog(this, location.latitude, location.longitude)
                        // The listener's writes to UserDefaults therefore happen on the "getAddr"
                        // thread, not the UI thread.
                        addressRunnable.setAddressListener(myAddressListener())
                        threadHandler.post(addressRunnable)
                        mHandlerThread.quitSafely()
                    }
                }
            } else {
                // With location switched off only a toast appears; nothing retries until
                // getLocation is called again.
                Toast.makeText(this, getString(R.string.please_turn_on_location), Toast.LENGTH_LONG)
                    .show()
            }
        } else {
            // Without permission the flow continues in onRequestPermissionsResult after the user
            // answers.
            requestLocationPermissions()
        }
    }

    override fun prepareNotificationFor(test: Test) {
        DWTrace("prepareNotificationFor [AppDelegate]")
        val currentTime = System.currentTimeMillis()
        val currentSystemUptime = SystemClock.uptimeMillis()
        // The alert is aimed 30 seconds before migration ends. For example, an end 600000 ms from
        // now gives a delay of 570000, posted at uptime plus 570000, because postAtTime counts in
        // uptimeMillis. If the end is less than 30 s away, the delay is negative and the Runnable
        // runs as soon as the main looper reaches it.
        val delay = (test.endOfMigrationMilliStamp - currentTime - 30_000)
        referencesMap[test.endOfMigrationMilliStamp] =
            UNUserNotificationCenter.ReferenceItem(test.endOfMigrationMilliStamp)
        // The ReferenceItem just stored is the token for this post.
        handler.postAtTime({
            DWTrace("Notification Runnable '${test.endOfMigrationMilliStamp}'")
            val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)

            // SINGLE_TOP makes a tap reuse this activity when it is already on top instead of
            // stacking another copy.
            val resultIntent = Intent(this, AppDelegate::class.java)
            resultIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

            // ONE_SHOT lets the PendingIntent fire once. IMMUTABLE states mutability, which apps
            // targeting Android 12 or later must do.
            val flags = PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE

            // Request code 0 with the same Intent means every alert shares one PendingIntent,
            // which FLAG_UPDATE_CURRENT refreshes.
            val resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, flags)
            val style = NotificationCompat.BigTextStyle()
            style.bigText(test.displayName)

            style.setBigContentTitle("You should scan the test in about 30 seconds")
            style.setSummaryText("Migration is nearly done")

            builder.setContentIntent(resultPendingIntent)
            builder.setSmallIcon(R.mipmap.ic_launcher_round)
            builder.setContentTitle(test.displayName)
            builder.setContentText("Migration is nearly done\nYou should scan the test in about 30 seconds")
            builder.setPriority(NotificationCompat.PRIORITY_MAX)
            builder.setCategory(NotificationCompat.CATEGORY_ALARM)
            builder.setStyle(style)
            builder.setAutoCancel(true)

            val notificationManager = NotificationManagerCompat.from(this)

            // Channels exist only from Android O. Creating the channel again on each alert does
            // not change the importance or sound of a channel already on the device, so edits to
            // those settings here reach only fresh installs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_HIGH
                val mChannel = NotificationChannel(CHANNEL_ID,
                    getString(R.string.channel_name),
                    importance)
                mChannel.description = getString(R.string.channel_description)
                mChannel.enableLights(true)
                mChannel.enableVibration(true)

                // Builds an android.resource URI that points at the bundled raw sound by its
                // resource id.
                val soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                        "://" + applicationContext.packageName + "/" + R.raw.alert)
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()

                mChannel.setSound(soundUri, audioAttributes)

                notificationManager.createNotificationChannel(mChannel)
                builder.setChannelId(CHANNEL_ID)
            }
            // The check happens when the alert fires, so a permission revoked after scheduling
            // means that alert is not posted.
            if (ActivityCompat.checkSelfPermission(applicationContext,
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            {
                // The fixed id 0 makes each new alert replace any alert still showing.
                notificationManager.notify(0, builder.build())
            }
        }, referencesMap[test.endOfMigrationMilliStamp], currentSystemUptime + delay)
    }

    override fun rescheduleNotificationForAllTests() {
        // A null token removes every pending Runnable on this handler, whatever its ReferenceItem.
        // referencesMap is not cleared; the loop below overwrites the entries of migrating tests.
        handler.removeCallbacksAndMessages(null) // stop if running/scheduled

        // schedule callback according to status
        TestsManager.shared.forEach { test ->
            if (test.status == Status.migrating) {
                // Only tests in the migrating status get an alert.
                prepareNotificationFor(test)
            }
        }
    }

    /**
     * Reacts only to "fullResetRequested", the sole action in the filter registered in onResume.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "fullResetRequested" -> fullResetRequested()
            }
        }
    }

    public fun fullResetRequested() {
        DWTrace("broadcastReceiver > fullResetRequested [AppDelegate]")
        // jsonID and history are read before the wipe because removePersistentDomain erases them
        // too.
        val jsonID = UserDefaults.standard.int("jsonID")
        DWInfo("jsonID = “$jsonID”")
        val history = UserDefaults.standard.stringArray("history")
        DWInfo("history = “$history”")
        val cleanedFromLearningHistory: ArrayList<String> = ArrayList<String>()
        for (scanResult: String in history) {
            // Entries whose second character is "Y" are dropped. For example, "AY12" gives "AY"
            // then "Y", so it is removed, and "A" gives "A", so it is kept. A one-character "Y"
            // entry is also dropped, and an empty entry is kept.
            val firstTwoChars = scanResult.take(2)
            val secondLastCharacter = firstTwoChars.takeLast(1)
            if (secondLastCharacter != "Y") // remove learning entries from history
                cleanedFromLearningHistory.add(scanResult)
        }
        DWInfo("cleanedFromLearningHistory = “$cleanedFromLearningHistory”")
        UserDefaults.standard.removePersistentDomain()
        DWInfo("removed all prefs for domain")
        // Runs after the wipe and before jsonID and the filtered history are written back.
        TestsManager.shared.reload()
        UserDefaults.standard.setInt(jsonID,"jsonID")
        UserDefaults.standard.setStringArray(cleanedFromLearningHistory,"history")
        userNotificationCenter?.removeAllPendingNotificationRequests()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        DWTrace("onCreate [AppDelegate]")
        super.onCreate(savedInstanceState)
        // These three assignments must come before anything that could schedule an alert, since
        // handler and referencesMap are lateinit.
        userNotificationCenter = this
        handler = Handler(Looper.getMainLooper())
        referencesMap = mutableMapOf()

        binding = MainActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The request is made only on Android 13 or later, where POST_NOTIFICATIONS is a runtime
        // permission.
        if (!checkPostNotificationPermissions()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPostNotificationPermissions()
            }
        }

        DWInfo("start refresh timer if needed")
        GlobalTimerManager.shared // will start timer if needed

        bottomNavigationView = binding.navView
        val controller = findNavController(R.id.nav_host_fragment_activity_main)

        // An AppBarConfiguration is used to determine what is considered a 'top-level' destination,
        // for what should be visible for the ActionBar.
        // In this case every bottom navigation tab is a top-level destination
        val appBarConfiguration: AppBarConfiguration = AppBarConfiguration.Builder(
            setOf(R.id.navigation_timer, R.id.navigation_tests, R.id.navigation_information, R.id.navigation_user)
        )
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        setupActionBarWithNavController(controller, appBarConfiguration)
        bottomNavigationView.setupWithNavController(controller)
        // This replaces the listener installed by setupWithNavController. It saves the tab id and
        // then hands off to NavigationUI so navigation still works; the boolean it returns decides
        // whether the tab shows as selected.
        bottomNavigationView.setOnItemSelectedListener {
            UserDefaults.standard.setInt(it.itemId,"lastTabBarTag")
            return@setOnItemSelectedListener NavigationUI.onNavDestinationSelected(it,controller)
        }
        // Reselecting the timer or information tab sends a local broadcast asking that screen to
        // reset; reselecting any other tab does nothing.
        bottomNavigationView.setOnItemReselectedListener {
            if (bottomNavigationView.getSelectedItemId() == R.id.navigation_timer) {
                DWInfo("Wants to go reset timer to next test)")
                LocalBroadcastManager.getInstance(baseContext).sendBroadcast(
                    Intent("nextTestTimerWanted")
                )
            }
            if (bottomNavigationView.getSelectedItemId() == R.id.navigation_information) {
                DWInfo("Wants to go back to first information screen)")
                LocalBroadcastManager.getInstance(baseContext).sendBroadcast(
                    Intent("firstInformationScreenWanted") // reset information / user flow
                )
            }
        }

        // initialize bottomNavigationView state
        if (!UserDefaults.standard.boolean("informed"))
            bottomNavigationView.setSelectedItemId(R.id.navigation_information)
        else
            bottomNavigationView.setSelectedItemId(UserDefaults.standard.int("lastTabBarTag"))

        // placeholder location until a real address is found
        if (!UserDefaults.standard.boolean("seenLocation")) {
            // The block runs once, because seenLocation is set in the same block. These values
            // stay until myAddressListener overwrites them.
            UserDefaults.standard.setFloat(-90f,"latitude")
            UserDefaults.standard.setFloat(0f,"longitude")
            UserDefaults.standard.setString("—","location")
            UserDefaults.standard.setString("--","country")
            UserDefaults.standard.setBoolean(true, "seenLocation")
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // onResume calls getLocation as well, so a fresh launch asks for the location twice.
        getLocation()

        // queue a check request for this user
        val userID = UserDefaults.standard.string("userID")
        // An empty stored userID is sent as My.nullID in the queued check request.
        ServerReply.addToQueue(ServerAction.check,
            mapOf("userID" to if (userID == "") My.nullID else userID)
        )
    }

    override fun onResume() {
        DWTrace("onResume [AppDelegate]")
        super.onResume()

        getLocation()

        val filter = IntentFilter()
        filter.addAction("fullResetRequested")
        // Registered here and unregistered in onPause, so a reset broadcast is handled only while
        // the activity is in the foreground.
        LocalBroadcastManager.getInstance(My.applicationContext).registerReceiver(broadcastReceiver, filter)
    }

    override fun onPause() {
        DWTrace("onPause [AppDelegate]")
        LocalBroadcastManager.getInstance(My.applicationContext).unregisterReceiver(broadcastReceiver)
        super.onPause()
    }

    /**
     * Stores the resolved coordinates, locality and country code. onError writes nothing, so the
     * earlier values or the placeholder remain.
     */
    class myAddressListener: GetAddrFromLatLog.AddressListener {
        override fun onAddressFound(address: Address) {
            UserDefaults.standard.setFloat(address.longitude.toFloat(),"longitude")
            UserDefaults.standard.setFloat(address.latitude.toFloat(),"latitude")
            UserDefaults.standard.setString(address.locality,"location")
            UserDefaults.standard.setString(address.countryCode,"country")
        }
        override fun onError() {
        }
    }
}
