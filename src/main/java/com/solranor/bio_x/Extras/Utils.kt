/*
 * Standalone helpers for device naming, string resource lookup, the time-zone offset, plane
 * geometry on CGPoint and DWVector, hashing, throttled vibration and byte conversion. The geometry
 * functions build on each other. triangleSurface supplies areas and vectorMultiply scales a vector
 * about its origin, while getF4 and getP combine the two. vibrate keeps the file-level
 * gLastStampVibration between calls to throttle itself.
 */
package com.solranor.bio_x.Extras

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import android.widget.Toast
import com.solranor.bio_x.My
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Time in seconds of the last vibration that fired; the starting 0.0 lets the first call through.
 */
private var gLastStampVibration: Double = 0.0

fun getDeviceName(): String {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    // The startsWith check is case-sensitive. Example: manufacturer "abc" with model "abc x1"
    // gives "Abc X1", and with model "X1" gives "Abc" + " " + "X1".
    return if (model.startsWith(manufacturer)) {
        capitalize(model)
    } else {
        capitalize(manufacturer) + " " + model
    }
}

fun getStringResourceByName(aString: String): String {
    val packageName = My.applicationContext.packageName
    // getIdentifier returns 0 for an unknown name, and getString then throws
    // Resources.NotFoundException.
    val resId = My.applicationContext.resources.getIdentifier(aString, "string", packageName)
    return My.applicationContext.resources.getString(resId) ?: ""
}

/**
 * Upper-cases the first letter at the start and the first letter after each whitespace.
 * Non-letters in between leave the flag set, so "a 1b" becomes "A 1B".
 */
private fun capitalize(str: String): String {
    if (TextUtils.isEmpty(str)) {
        return str
    }
    val arr = str.toCharArray()
    var capitalizeNext = true
    val phrase = StringBuilder()
    for (c in arr) {
        if (capitalizeNext && Character.isLetter(c)) {
            phrase.append(Character.toUpperCase(c))
            capitalizeNext = false
            continue
        } else if (Character.isWhitespace(c)) {
            capitalizeNext = true
        }
        phrase.append(c)
    }

    return phrase.toString()
}

@SuppressLint("SimpleDateFormat")
fun currentTimeZone(): String {
    // Formatting uses the SimpleDateFormat's own zone, the JVM default, not the calendar's GMT.
    // The result is therefore the default zone's current offset, such as "+0200".
    val cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault())
    val currentLocalTime = cal.time
    val date = SimpleDateFormat("Z")
    return date.format(currentLocalTime)
}

fun calculateDist(p1: CGPoint, p2: CGPoint): Double {
    val dX = p2.x - p1.x
    val dY = p2.y - p1.y
    // The squares are summed in CGPoint's component type before widening to Double.
    return sqrt((dX * dX  +  dY * dY).toDouble())
}

// Surface area of a triangle by the determinant formula from its vertex coordinates
fun triangleSurface(point1: CGPoint, point2: CGPoint, point3: CGPoint): Float {
    // Example: (0,0), (4,0), (0,3) give |0 + 4·3 + 0| · 0.5 = 6, and collinear points give 0.
    return abs(point1.x * (point2.y - point3.y)  +  point2.x * (point3.y - point1.y)  +  point3.x * (point1.y - point2.y)) * 0.5f
}
fun vectorMultiply(v: DWVector, r: Float): DWVector {
    // Keeps the origin and scales the offset to the end by r; for example, (0,0)→(4,2) with r =
    // 0.5 ends at (2,1).
    return DWVector(v.origin, CGPoint(v.origin.x + (v.end.x - v.origin.x) * r, v.origin.y + (v.end.y - v.origin.y) * r))
}

// Scales the vector from f2 to p4 using the ratio of the triangles f1-p4-f3 and f1-f2-f3
fun getF4(f1: CGPoint, f2: CGPoint, f3: CGPoint, p4: CGPoint, n: Float): DWVector {
    val totalSurface = triangleSurface(f1, f2, f3)
    val subSurface = triangleSurface(f1, p4, f3)
    // With n = 1 the factor is exactly 1 and the vector f2→p4 comes back unchanged. Otherwise the
    // factor moves away from 1 in proportion to subSurface / totalSurface.
    val fxFactor = 1f - (1f - n) / (2 * n - 1f) * subSurface / totalSurface
    return vectorMultiply(DWVector(f2, p4), 1f / fxFactor)
}

/**
Calculate the position of point pA inside the world defined by the three points
pO, pX and pY, with rX and rY as scaling factors on (pX - pO) and (pY - pO).
 */
fun getP(pO: CGPoint, pX: CGPoint, rX: Float, pY: CGPoint, rY: Float, pA: CGPoint): DWVector {
    val s1 = triangleSurface(pA, pO, pX)  // connecting with 0s,  0-1s
    val s2 = triangleSurface(pA, pO, pY)  // connecting with 0s,  1-0s
    val s3 = triangleSurface(pA, pX, pY)  // connecting without 0s

    // Each axis vector is weighted by the area of the sub-triangle that leaves out that axis
    // point: pX's by s2 and pY's by s1.
    val vX = vectorMultiply(DWVector(pO, pX), rX * s2)
    val vY = vectorMultiply(DWVector(pO, pY), rY * s1)
    val vIx = CGPoint(vX.end.x + vY.end.x, vX.end.y + vY.end.y);

    // Example with pO (0,0), pX (1,0), pY (0,1), rX = rY = 1 and pA = pX: s1 = 0, s2 = 0.5, s3 =
    // 0, vIx = (0.5,0) and div = 0.5. The result therefore ends at (1,0), back at pA.
    val div = rX * (s2 - s3) + rY * (s1 - s3) + s3
    return vectorMultiply(DWVector(vX.origin, vIx), 1 / div)
}


fun hashString(type: String, input: String): String {
    // type is a MessageDigest algorithm name such as "SHA-256", which yields 64 hex characters; an
    // unknown name throws NoSuchAlgorithmException. The input is encoded as UTF-8. "%02X" on a
    // Byte prints negative bytes in unsigned form, so -1 becomes FF.
    return MessageDigest
        .getInstance(type)
        .digest(input.toByteArray())
        .fold(StringBuilder()) { sb, it -> sb.append("%02X".format(it)) }
        .toString()
}

fun vibrate(context: Context, message: String? = null) {
    // Wall-clock seconds, compared with the stamp of the last vibration that fired.
    val now = System.currentTimeMillis().toDouble() / 1000
    if (now - gLastStampVibration > 5) {   // at most one vibration every 5 seconds
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(500)
        }
        // The toast appears only together with a vibration, so messages sent during the 5-second
        // window are dropped as well.
        message?.let {
            val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
            toast.show()
        }
        // Updated only when a vibration fires, so skipped calls do not extend the window.
        gLastStampVibration = now
    }
}

/**
 * Masks off sign extension; for example, byte -1 gives 255 instead of -1.
 */
fun Byte.toPositiveInt(): Int = this.toInt() and 0xFF
