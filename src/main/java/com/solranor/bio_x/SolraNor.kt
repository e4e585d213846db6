/*
 * Console logging helpers that each print one line with println, tagged by level and prefixed by
 * #-marks that grow with severity: none for trace, one for info, two for warning, three for error.
 */
package com.solranor.bio_x

fun DWTrace(message: String = "", filePath: String = "", line: Int = -1, pretty_function: String = "") {
    println(
        "${if (filePath != "") filePath + " " else ""}" +
        "${if (pretty_function != "") pretty_function + " " else ""}" +
        "[trace${if (line != -1) " line $line" else ""}] " +
        message
    )
}

fun DWInfo(message: String = "", filePath: String = "", line: Int = -1, pretty_function: String = "") {
    println(
        "# " +
        "${if (filePath != "") filePath + " " else ""}" +
        "${if (pretty_function != "") pretty_function + " " else ""}" +
        "[info${if (line != -1) " line $line" else ""}] " +
        message
    )
}

fun DWWarning(message: String = "", filePath: String = "", line: Int = -1, pretty_function: String = "") {
    println(
        "## " +
        "${if (filePath != "") filePath + " " else ""}" +
        "${if (pretty_function != "") pretty_function + " " else ""}" +
        "[warning${if (line != -1) " line $line" else ""}] " +
        message
    )
}

/**
 * Same layout as the others, so DWError("boom") with no location prints "### [error] boom".
 */
fun DWError(message: String = "", filePath: String = "", line: Int = -1, pretty_function: String = "") {
    println(
        "### " +
        "${if (filePath != "") filePath + " " else ""}" +
        "${if (pretty_function != "") pretty_function + " " else ""}" +
        "[error${if (line != -1) " line $line" else ""}] " +
        message
    )
}
