/*
 * Loads the product table for the current language from the app's JSON assets once, when the
 * shared instance is first accessed. It keeps only products whose clothingID equals
 * My.globals.clothingID, and gives each one its device's geometry.
 */
package com.solranor.bio_x

import com.google.gson.Gson

class ProductsManager private constructor() {
    var productsEntries: MutableList<ProductsEntry>

    companion object {
        val shared = ProductsManager()
    }

    init {
        // Read productsEntries from json assets
        val language = My.applicationContext.resources.getString(R.string.language_id)
        val filename = "$language/ProductsTable.json"

        val inputStream = My.applicationContext.assets.open(filename)
        val jsonStr = inputStream.bufferedReader().use { it.readText() }
        val productsTable = Gson().fromJson(jsonStr, ProductsTable::class.java)

        // Keep only entries for the right clothing type
        val filteredProductsEntries = mutableListOf<ProductsEntry>()
        // Each kept entry gets the geometry whose id equals its device's geometryID; first throws
        // NoSuchElementException when no geometry matches, which aborts construction.
        for (deviceEntry in productsTable.devices) {
            for (entry in deviceEntry.products) {
                if (entry.clothingID == My.globals.clothingID) {
                    entry.geometry = productsTable.geometries.first { it.id == deviceEntry.geometryID }
                    filteredProductsEntries.add(entry)
                }
            }
        }
        DWInfo("filteredProductsEntries = $filteredProductsEntries")
        productsEntries = filteredProductsEntries
    }

    /**
     * Rebuilt on every read: the key is truncated to Int and the " — {{matrix}}" suffix is removed
     * from the description.
     */
    val reducedProductsEntries: MutableList<ReducedProductsTableEntry>
        get() {
            // Convert to ReducedProductsEntries

            val reducedEntries = mutableListOf<ReducedProductsTableEntry>()
            for (entry in productsEntries) {
                reducedEntries.add(
                    ReducedProductsTableEntry(
                        entry.key.toInt(),
                        entry.description.replace(" — {{matrix}}", "")
                    )
                )
            }

            return reducedEntries
        }

    fun productsEntry(key: Int): ProductsEntry? {
        // Returns a ProductsEntry with `key`, or null if not found

        for (productsEntry in productsEntries) {
            // Keys are stored as Double, so only entries whose key has no fraction can match, e.g.
            // 12.0 matches 12.
            if (productsEntry.key == key.toDouble()) return productsEntry
        }
        return null
    }
}
