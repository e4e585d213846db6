/*
 * Pairs a RawResult with an optional numeric value from quantitative scans.
 */
package com.solranor.bio_x

data class AnalysisResult(
        var rawResult: RawResult,
        var quantitativeResult: Double? = null)
