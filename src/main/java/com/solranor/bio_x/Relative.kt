package com.solranor.bio_x

/**
 * A box relative to the QR code, in QR code sizes.
 */
data class Relative(val x: Double, val y: Double, val width: Double, val height: Double)
