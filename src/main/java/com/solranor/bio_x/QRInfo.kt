package com.solranor.bio_x

/**
 * Unset row, column and page are -1. check and computedCheck start different, so they never match
 * until both are set.
 */
data class QRInfo(
    var type: Int = 0,
    var kind: String = "0",
    var batch: String = "",
    var row: Int = -1,
    var column: Int = -1,
    var page: Int = -1,
    var item: Int = 0,
    var parameters: Array<DoubleArray> = arrayOf(),
    var check: String = "check",
    var computedCheck: String = "computedCheck",
    var unique: String = "",
    var title: String = "?",
)
