/*
 * Pairs a geometry id with the product entries listed under it.
 */
package com.solranor.bio_x

data class DeviceEntry(val geometryID: Int, val products: List<ProductsEntry>)
