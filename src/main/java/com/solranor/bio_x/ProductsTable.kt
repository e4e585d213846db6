/*
 * Top-level shape of the product table JSON that ProductsManager parses with Gson.
 */
package com.solranor.bio_x

data class ProductsTable(
    val version: String,
    val productionDate: String,
    val clothing: MutableList<Clothing>,
    val devices: MutableList<DeviceEntry>,
    val geometries: MutableList<Geometry>,
)
