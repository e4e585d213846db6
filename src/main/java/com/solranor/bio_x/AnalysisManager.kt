/*
 * Turns a Test into an AnalysisResult by running a bundled JavaScript calculation inside an
 * off-screen WebView. analysisResult collects the kind, a parameter map, the ratios and one row of
 * QR parameters from the Test and passes them to getAnalysisResult. getAnalysisResult loads the
 * script, evaluates a call built from those values, and maps the returned text to a named
 * RawResult, a numeric quantitative scan, or undefined. Results reach the caller only through the
 * callback, after the asynchronous WebView evaluations finish. The single shared instance is the
 * way in, and analysisIcons maps each kind letter and result name to an icon resource name.
 */
package com.solranor.bio_x

import android.util.Log
import android.webkit.WebView
import com.google.gson.Gson

class AnalysisManager private constructor() {

    /**
     * Delivers its result through the callback instead of returning it, because both script
     * evaluations complete asynchronously.
     */
    fun getAnalysisResult(
        kind: String,
        qrParameters: DoubleArray,
        ratio: Double,
        productParameters: Map<String, Any>,
        ratios: DoubleArray,
        callback: (AnalysisResult) -> Unit) {
        DWTrace()

        try {
            val inputStream = My.applicationContext.resources.openRawResource(R.raw.analysis_calculations)
            // Reads the bundled script resource into one buffer sized by available(), then decodes
            // it as UTF-8.
            val b = ByteArray(inputStream.available())
            while (inputStream.read(b) != -1) {}
            inputStream.close()
            val jsText = String(b, Charsets.UTF_8)

            // The WebView serves only as a script engine and is never added to a layout here;
            // evaluateJavascript runs nothing unless JavaScript is enabled.
            val view = WebView(My.applicationContext)
            view.settings.javaScriptEnabled = true
            // The call script is evaluated inside this completion callback, so it runs only after
            // the loaded script has defined whatever the call needs.
            view.evaluateJavascript(jsText) {
                val g = Gson()

                val qrParametersString = qrParameters.map { it.toString() }.joinToString()
                DWInfo("qrParametersString = " + qrParametersString)

                val productParametersString: String = g.toJson(productParameters)
                DWInfo("productParametersString = " + productParametersString)

                val ratiosString: String = g.toJson(ratios)
                DWInfo("ratiosString = " + ratiosString)

                // Relies on the loaded script defining a global k whose member named by kind takes
                // the QR parameters and returns a function. For example, kind "A", QR parameters
                // [1.0, 2.0], ratio 0.5 and ratios [0.4, 0.5] give k.A(1.0,
                // 2.0)(0.5,{...},[0.4,0.5]), since joinToString separates with ", " and Gson
                // writes the map as a JSON object.
                val script = "k." + kind + "(" + qrParametersString + ")(" + ratio + ","+ productParametersString + "," + ratiosString + ")"
                DWInfo("script = " + script)

                view.evaluateJavascript(script) {
                    DWInfo("result = “$it”")
                    // The result arrives JSON-encoded; decoding it as a String strips the quotes,
                    // so "\"positive\"" becomes positive. A script error or a missing kind function
                    // gives "null", which decodes to null and so falls through to undefined below.
                    val resultString: String = Gson().fromJson(it, it.javaClass) ?: ""
                    try {
                        // valueOf succeeds only on an exact, case-sensitive match with a RawResult
                        // constant name; anything else throws IllegalArgumentException, including
                        // the empty string produced from a null result.
                        val result: RawResult = RawResult.valueOf(resultString)
                        callback(
                            AnalysisResult(
                                rawResult = result,
                                quantitativeResult = null
                            )
                        )
                    } catch (e: IllegalArgumentException) {
                        // not a named result: try it as a numerical value
                        try {
                            // For example, "12.5" becomes a quantitativeScan carrying 12.5, while
                            // an empty or non-numeric string throws and ends as undefined.
                            val resultValue = resultString.toDouble()
                            callback(
                                AnalysisResult(
                                    rawResult = RawResult.quantitativeScan,
                                    quantitativeResult = resultValue
                                )
                            )
                        } catch (e: NumberFormatException) {
                            callback(
                                AnalysisResult(
                                    rawResult = RawResult.undefined,
                                    quantitativeResult = null
                                )
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Only exceptions thrown synchronously land here, such as reading the resource or
            // creating the WebView; the nested callbacks run later, outside this try.
            DWWarning("can't get items resource")
            Log.e("jsText", "" + e)
            callback(
                AnalysisResult(
                    rawResult = RawResult.undefined,
                    quantitativeResult = null
                )
            )
        }
    }

    /**
     * Gathers the inputs from the Test and reports undefined as soon as any required piece
     * (itemInfo, ratios or qrInfo) is missing.
     */
    fun analysisResult(test: Test, callback: (AnalysisResult) -> Unit) {

        val itemInfo = test.itemInfo
        if (itemInfo != null) {

            val validatedPhysicalItems = test.validatedPhysicalItems
            // Takes the ratio of the first entry of each validated physical item, so the items
            // [[a, b], [c]] give [a.ratio, c.ratio].
            val ratios = validatedPhysicalItems.map { it[0].ratio }.toDoubleArray()
            if (ratios.isEmpty()) {
                DWWarning("can't get ratios (analysisResult not called after append(physicalItems) ?!)")
                callback(
                    AnalysisResult(
                        rawResult = RawResult.undefined,
                        quantitativeResult = null
                    )
                )
                // Returning here matters because the lines below index ratios and
                // validatedPhysicalItems at positions that an empty list does not have.
                return
            }

            DWInfo("ratios = " + ratios)

            val kind = itemInfo.kind
            DWInfo("kind = " + kind)

            val parameters: Map<String, Any>
            val info = itemInfo.parameters
            // Builds a parameter map with short keys that the script reads; with no parameters at
            // all the map is empty and reaches the script as {}.
            if (info != null) {
                val logigramA = info.logigramA
                if (logigramA != null) {
                    // The logigram entries are added only when logigramA is present; a missing
                    // logigramB or logigramC is sent as 0.
                    parameters = mapOf(
                        "m" to info.minValue,
                        "M" to info.maxValue,
                        "D" to info.dilution,
                        "C" to info.concentration,
                        "u" to info.unitFactor,
                        "lA" to logigramA,
                        "lB" to (info.logigramB ?: 0),
                        "lC" to (info.logigramC ?: 0)
                    )
                }
                else {
                    parameters = mapOf(
                        "m" to info.minValue,
                        "M" to info.maxValue,
                        "D" to info.dilution,
                        "C" to info.concentration,
                        "u" to info.unitFactor
                    )
                }
            }
            else {
                parameters = emptyMap()
            }
            DWInfo("parameters = " + parameters)

            val qrInfo = test.qrInfo
            if (qrInfo != null) {
                DWInfo("qrInfo = " + qrInfo)

                // Chooses the QR parameter row from the shape of the first validated item: an item
                // with one entry, such as [x], selects row 0, while [x, y] selects row 1.
                val subItem = if (validatedPhysicalItems[0].size == 1) { 0 } else { 1 }
                DWInfo("subItem = " + subItem)

                // The last ratio is passed as the current ratio and the full list goes alongside
                // it; the emptiness check above keeps ratios.size - 1 non-negative.
                getAnalysisResult(
                    kind,
                    qrInfo.parameters[subItem],
                    ratios[ratios.size - 1],
                    parameters,
                    ratios,
                    callback)
            }
            else {
                DWWarning("can't get qrInfo")
                callback(
                    AnalysisResult(
                        rawResult = RawResult.undefined,
                        quantitativeResult = null
                    )
                )
            }
        }
        else {
            DWWarning("can't get itemInfo")
            callback(
                AnalysisResult(
                    rawResult = RawResult.undefined,
                    quantitativeResult = null
                )
            )
        }
    }

    companion object {

        /**
         * With the constructor private, this instance is the only one the code can create.
         */
        val shared = AnalysisManager()

        /**
         * Keyed first by kind letter and then by result name, each leading to an icon resource
         * name. The "comment" entries hold plain text rather than icons, and several results share
         * one icon, such as onePositive through fourPositive under "G".
         */
        val analysisIcons: Map<String, Map<String, String>> = mapOf(
            "A" to mapOf(                               // negative or positive
                "negative" to "icon_0c0f_0000_f002",
                "positive" to "icon_0c02_0000_f00f"
            ),
            "B" to mapOf(                               // negative or positive
                "negative" to "icon_f002_0000_0c0f",
                "positive" to "icon_f00f_0000_0c02"
            ),
            "C" to mapOf(                               // negative or doubtful or positive
                "negative" to "icon_0c0f_f802_f002",
                "doubtful" to "icon_0c02_f80f_f002",
                "positive" to "icon_0c02_f802_f00f"
            ),
            "D" to mapOf(                               // negative or doubtful or positive
                "negative" to "icon_f002_f802_0c0f",
                "doubtful" to "icon_f002_f80f_0c02",
                "positive" to "icon_f00f_f802_0c02"
            ),
            "E" to mapOf(                               // moreMax or lessMin + quantitative mode
                "moreMax" to "icon_0c02_0c0f_0c02",
                "lessMin" to "icon_f002_f00f_f002",
                "comment" to "// icon for handling numerical value",
                "quantitativeScan" to "icon_f802_f80f_f802"
            ),
            "F" to mapOf(                               // maxLess or minMore + quantitative mode
                "maxLess" to "icon_f002_f00f_f002",
                "minMore" to "icon_0c02_0c0f_0c02",
                "comment" to "// icon for handling numerical value",
                "quantitativeScan" to "icon_f802_f80f_f802"
            ),
            "G" to mapOf(
                "negative" to "icon_0000_0c0f_f002",
                "onePositive" to "icon_0000_0c02_f00f",
                "twoPositive" to "icon_0000_0c02_f00f",
                "threePositive" to "icon_0000_0c02_f00f",
                "fourPositive" to "icon_0000_0c02_f00f"
            ),
            "H" to mapOf(
                "negative" to "icon_f002_0c0f_0000",
                "onePositive" to "icon_f00f_0c02_0000",
                "twoPositive" to "icon_f00f_0c02_0000",
                "threePositive" to "icon_f00f_0c02_0000",
                "fourPositive" to "icon_f00f_0c02_0000"
            ),
            "I" to mapOf(
                "tenFiveOrLess" to "icon_0c0f_f002_0000",
                "tenSix" to "icon_0c02_f00f_0000",
                "tenSeven" to "icon_0c02_f00f_0000",
                "tenEight" to "icon_0c02_f00f_0000",
                "tenNine" to "icon_0c02_f00f_0000"
            ),
            "J" to mapOf(
                "tenFiveOrLess" to "icon_0000_f002_0c0f",
                "tenSix" to "icon_0000_f00f_0c02",
                "tenSeven" to "icon_0000_f00f_0c02",
                "tenEight" to "icon_0000_f00f_0c02",
                "tenNine" to "icon_0000_f00f_0c02"
            ),
            "K" to mapOf(                               // negative or doubtful or positive or veryPositive
                "negative" to "icon_0c0f_f802_f002",
                "doubtful" to "icon_0c02_f80f_f002",
                "positive" to "icon_0c02_f802_f00f",
                "veryPositive" to "icon_0c02_f802_c00f"
            ),
            "L" to mapOf(                               // negative or doubtful or positive or veryPositive
                "negative" to "icon_f002_f802_0c0f",
                "doubtful" to "icon_f002_f80f_0c02",
                "positive" to "icon_f00f_f802_0c02",
                "veryPositive" to "icon_c00f_f802_0c02"
            ),
            "M" to mapOf(
                "validValue" to "icon_0000_0c0f_0000",
                "mediumValue" to "icon_0000_f80f_0000",
                "badValue" to "icon_0000_f00f_0000"
            ),
            "N" to mapOf(
                "validValue" to "icon_0000_f00f_0000",
                "mediumValue" to "icon_0000_f80f_0000",
                "badValue" to "icon_0000_0c0f_0000"
            ),
            "Q" to mapOf(
                "visualScan" to "icon_0000_cccf_0000"
            ),
            "R" to mapOf(
                "comment" to "// icon for handling numerical value",
                "quantitativeScan" to "icon_0000_0002_0000"
            ),
            "Z" to mapOf(
                "comment" to "// calculus for handling manual 'basic' cases",
                "negative" to "icon_0000_0c0f_0000",
                "positive" to "icon_0000_f80f_0000",
                "doubtful" to "icon_0000_f00f_0000"
            ),
            "_" to mapOf(
                "comment" to "// fallback for handling 'Undefined' result case",
                "undefined" to "icon_f80f_f80f_f80f"
            ),
            "?" to mapOf(
                "comment" to "// fallback for handling 'Undefined' kind case",
                "undefined" to "icon_f00f_f00f_f00f"
            )
        )
    }
}
