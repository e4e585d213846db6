/*
 * Describes one measured item by kind, with optional matrix, parameters, number formatting, units
 * and migration timing.
 */
package com.solranor.bio_x

/**
 * Every field except kind is nullable, so callers must handle absent formatting, interval and
 * tolerance values.
 */
data class ItemInfo(val matrix: String?,
                    val kind: String,
                    val parameters: Parameters?,
                    val fractionDigits: Int?,
                    val significantDigits: Int?,
                    val scientificExpression: Boolean?,
                    val interval: Double?,
                    val units: String?,
                    val migrationDuration: Double?,
                    val migrationTolerance: Double?,
                    val migrationToleranceBefore: Double?,
                    val migrationToleranceAfter: Double?)
