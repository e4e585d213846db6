/*
 * Immutable record holding one clothing entry's id, name, description, tag and domain value.
 */
package com.solranor.bio_x

data class Clothing(
    val id: Int,
    val description: String,
    val name: String,
    val tag: String,
    val domainval: String
)
