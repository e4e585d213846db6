/*
 * Geometry layout by id: a roi, a reduced seed, a control and a list of test regions.
 */
package com.solranor.bio_x

data class Geometry(
    val id: Int,
    val description: String,
    val roi: Relative,
    val reducedSeed: Relative,
    val control: Relative,
    val tests: List<Relative>
)
