/*
 * Holds one mutable String, starting empty, that callers can change in place.
 */
package com.solranor.bio_x

data class inout_String(var value:String = "")
