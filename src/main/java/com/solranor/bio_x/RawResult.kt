/*
 * Lists the raw result values as plain enum constants, with no serialization names and no stored
 * data.
 */
package com.solranor.bio_x

enum class RawResult
{
    unknown,
    positive,
    negative,
    doubtful,
    veryPositive,
    lessMin,
    moreMax,
    minMore,
    maxLess,
    onePositive,
    twoPositive,
    threePositive,
    fourPositive,
    tenFiveOrLess,
    tenSix,
    tenSeven,
    tenEight,
    tenNine,
    validValue,
    mediumValue,
    badValue,
    visualScan,
    quantitativeScan,
    uninterpretableRetry,
    undefined
}
