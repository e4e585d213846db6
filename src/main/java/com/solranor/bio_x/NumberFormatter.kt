/*
 * Each string call builds a new formatter from the current property values, so the properties can
 * change between calls. Scientific style uses a DecimalFormat pattern, decimal with significant
 * digits goes through BigDecimal rounding, and plain decimal uses a DecimalFormat with fraction
 * limits.
 */
package com.solranor.bio_x

import java.math.BigDecimal
import java.math.MathContext
import java.text.DecimalFormat

enum class NumberStyle {
    decimal,
    scientific
}

/**
 * Formats numbers with fraction or significant digits, in decimal or scientific style (1.2E3),
 * on java.text.DecimalFormat.
 */
class NumberFormatter {
    var usesSignificantDigits = false
    var minimumSignificantDigits = 1
    var maximumSignificantDigits = 6
    var allowsFloats = true
    var minimumFractionDigits = 0
    var maximumFractionDigits = 0
    var numberStyle = NumberStyle.decimal
    var positivePrefix = ""

    fun string(value: Double): String? {
        // NaN and the infinities give null rather than text, so callers must handle null.
        if (value.isNaN() || value.isInfinite()) return null
        val format: DecimalFormat
        if (numberStyle == NumberStyle.scientific) {
            val minFraction = if (usesSignificantDigits) minimumSignificantDigits - 1 else minimumFractionDigits
            val maxFraction = if (usesSignificantDigits) maximumSignificantDigits - 1 else maximumFractionDigits
            // Significant digits become fraction digits after one leading digit: min 2 and max 4
            // give "0.0##E0", so 1500 prints as 1.5E3.
            format = DecimalFormat("0." + "0".repeat(minFraction) + "#".repeat(maxFraction - minFraction) + "E0")
        } else if (usesSignificantDigits) {
            var rounded = BigDecimal(value).round(MathContext(maximumSignificantDigits))
            if (rounded.precision() < minimumSignificantDigits) {
                // BigDecimal(value) is the exact binary value, rounded half up. With max 3 and min
                // 4, 0.0012345 rounds to 0.00123 (precision 3) and gains a zero, giving 0.001230.
                rounded = rounded.setScale(rounded.scale() + minimumSignificantDigits - rounded.precision())
            }
            return (if (value >= 0) positivePrefix else "") + rounded.toPlainString()
        } else {
            format = DecimalFormat("0")
            // With allowsFloats false the output is a whole number, rounded half even by
            // DecimalFormat, so 2.5 gives 2.
            format.minimumFractionDigits = if (allowsFloats) minimumFractionDigits else 0
            format.maximumFractionDigits = if (allowsFloats) maximumFractionDigits else 0
        }
        format.positivePrefix = positivePrefix
        return format.format(value)
    }
}
