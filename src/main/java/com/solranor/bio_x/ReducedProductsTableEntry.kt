/*
 * Pairs a mutable integer key with a description string, as a data class.
 */
package com.solranor.bio_x

data class ReducedProductsTableEntry(
    var key: Int,
    var description: String)
