/*
 * One product row parsed by Gson from the product table; geometry is a var because ProductsManager
 * fills it in after parsing.
 */
package com.solranor.bio_x

data class ProductsEntry(
    val key: Double,
    val clothingID: Int,
    val targetKey: String?,
    val targetOwnerKey: String?,
    val description: String,
    var itemInfos: MutableList<ItemInfo>,
    var geometry: Geometry?,
    val subTargetChoicesKey: String?,
    val subTargetChoicesNumber: Int?,
    val subTargetOptionsKey: String?,
    val subTargetOptionsMask: Int?
)
