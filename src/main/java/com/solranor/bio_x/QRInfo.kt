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

/**
 * Reads a QR content of the form <type><kind><item>-<set>[-<set>...]-<code>: type one digit, kind
 * one capital letter, item three digits, each parameter set numbers joined by "_". Null when the
 * text is not of that form.
 */
fun extractQRInfo(scannedValue: String): QRInfo? {
    val match = Regex("""(\d)([A-Z])(\d{3})((?:-\d+(?:\.\d+)?(?:_\d+(?:\.\d+)?)*)+)-[^-]+""").matchEntire(scannedValue) ?: return null
    val sets = match.groupValues[4].removePrefix("-").split("-")
    val parameters = sets.map { set -> set.split("_").map { it.toDouble() }.toDoubleArray() }
    return QRInfo(
        type = match.groupValues[1].toInt(),
        kind = match.groupValues[2],
        item = match.groupValues[3].toInt(),
        parameters = parameters.toTypedArray()
    )
}
