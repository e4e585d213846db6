/*
 * Groups fixed app settings: a title, production and test backend addresses, sample QR strings and
 * a string map.
 */
package com.solranor.bio_x

/**
 * Generated equals and hashCode compare dummyQRContents by array reference, not by its contents.
 */
data class Globals(val clothingName: String,
                   val clothingID: Int,
                   val clothing: String, // mandatory
                   val title: String, // mandatory
                   val productionBackendURL: String, // mandatory
                   val testBackendURL: String, // mandatory
                   val dummyQRContents: Array<String>,
                   val id2pin: String, // mandatory
                   val publishedResult: Map<String, String>)
