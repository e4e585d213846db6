package com.solranor.bio_x

/**
 * A matrix's quantitative parameters; the logigram coefficients are optional.
 */
data class Parameters(val minValue: Double,
                      val maxValue: Double,
                      val dilution: Double,
                      val concentration: Double,
                      val unitFactor: Double,
                      val logigramA: Double?,
                      val logigramB: Double?,
                      val logigramC: Double?)
