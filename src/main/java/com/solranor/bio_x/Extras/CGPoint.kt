package com.solranor.bio_x.Extras

/**
 * A point in a plane, added coordinate by coordinate.
 */
data class CGPoint(var x: Float = 0f, var y: Float = 0f) {
    operator fun plus(other: CGPoint) = CGPoint(x + other.x, y + other.y)
}

/**
 * A vector from origin to end.
 */
data class DWVector(var origin: CGPoint, var end: CGPoint)
