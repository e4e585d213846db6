/*
 * Holds one mutable Int, starting at 0, that callers can change in place.
 */
package com.solranor.bio_x

data class inout_Int(var value: Int = 0)
