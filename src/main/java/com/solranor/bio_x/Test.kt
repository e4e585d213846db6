/*
 * Models one test as a mutable record and derives from it everything needed to display it: its
 * name, an HTML result summary, an icon name and a published result. The computed properties form
 * a chain. itemInfo chooses one entry of productsEntry using an index remembered in UserDefaults.
 * htmlDisplayedSummary formats the analysis result with that entry's settings, and
 * attributedDisplayedSummary turns that HTML into a Spanned for the current day or night theme.
 * publishedResult serialises the test to JSON and runs per-key expressions on it in a throwaway
 * WebView, handing the outcome to a callback.
 */
package com.solranor.bio_x

import android.content.res.Configuration
import android.text.Html
import android.text.Spanned
import android.webkit.WebView
import com.solranor.bio_x.Extras.getStringResourceByName
import com.solranor.bio_x.Processing.PhysicalItem
import com.solranor.bio_x.UserDefaults.UserDefaults
import com.google.gson.Gson
import java.util.ArrayList
import java.util.UUID

/**
 * Each new Test gets a random upper-case UUID and starts with an unknown raw result and no
 * failures.
 */
data class Test(
    var uuid: String = UUID.randomUUID().toString().uppercase(),
    var status: Status,
    var analysisResult: AnalysisResult = AnalysisResult(rawResult = RawResult.unknown),
    var nbFailures: Int = 0,
    var number: Int,
    var name: String? = null,
    var targetID: String? = null,
    var targetOwnersName: String? = null,
    var targetOwnerID: String? = null,
    var matrixIndex: Int = 0,
    var comment: String? = null,
    var qrInfo: QRInfo?,
    var productsEntry: ProductsEntry?,
    var validatedPhysicalItems: MutableList<List<PhysicalItem>> = ArrayList(),
    var picture: String? = null,
    var scannedValue: String,
    var isUniversal: Boolean,
    var endOfMigrationMilliStamp: Long,
    var latitude: Float?,
    var longitude: Float?,
    var radius: Float? = null,
    var location: String?,
    var subTargetChoice: Int = 0,
    var subTargetOptions: Int = 0
) {
    fun getDefaultName(): String {
        return "Test #$number"
    }

    /**
     * Returns null when qrInfo or productsEntry is null; otherwise picks one of productsEntry's
     * itemInfos by the index last stored under "matrixIndex[<item>]".
     */
    val itemInfo: ItemInfo? get() {
        if (this.qrInfo == null) { return null }
        DWInfo("qrInfo = $qrInfo")
        val key = this.qrInfo!!.item
        DWInfo("key = $key")
        // The stored index is shared by every test whose qrInfo has the same item, so changing it
        // elsewhere changes what this property returns.
        var lastUsedMatrixIndex =
            UserDefaults.standard.int("matrixIndex[$key]")
        DWInfo("lastUsedMatrixIndex = $lastUsedMatrixIndex")
        if (this.productsEntry == null) { return null }
        DWInfo("productsEntry = $productsEntry")
        // A stale index, for example 3 when only 2 itemInfos exist, is removed from storage and 0
        // is used, so later reads also start from the first entry.
        if (lastUsedMatrixIndex >= this.productsEntry!!.itemInfos.size) {
            DWWarning("matrixIndex reset to zero")
            UserDefaults.standard.removeObject("matrixIndex[$key]")
            lastUsedMatrixIndex = 0
            DWInfo("lastUsedMatrixIndex reset to zero")
        }
        val itemInfo = this.productsEntry!!.itemInfos[lastUsedMatrixIndex]
        DWInfo("itemInfo = $itemInfo")
        return itemInfo
    }

    /**
     * A non-empty targetID takes priority over a non-empty targetOwnerID; each is prefixed by a
     * localized title that TestsManager chooses for this test, and with neither set the name falls
     * back to "Test #<number>".
     */
    val displayName: String get() {
        return if ((this.targetID != null) && (this.targetID!!.isNotEmpty())) {
            val localizedTargetIDTitle = getStringResourceByName(TestsManager.shared.sectionTargetIDTitleKey(this))
            "$localizedTargetIDTitle $targetID"
        } else if ((this.targetOwnerID != null) && (this.targetOwnerID!!.isNotEmpty())) {
            val localizedTargetOwnerIDTitle = getStringResourceByName(TestsManager.shared.sectionTargetOwnerIDTitleKey(this))
            "$localizedTargetOwnerIDTitle $targetOwnerID"
        } else {
            getDefaultName()
        }
    }

    /**
     * Only "&" and "<" are escaped, which is enough to place the name in HTML text content but not
     * inside attribute values.
     */
    val htmlName: String get() {
        var name = displayName
        // "&" must be escaped before "<", or the "&" inside "&lt;" would itself be escaped again.
        name = name.replace("&", "&amp;")
        name = name.replace("<", "&lt;")
        return name
    }

    /**
     * Identity rests on endOfMigrationMilliStamp alone, so two tests with the same stamp are equal
     * whatever their other fields hold.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Test) return false
        return other.endOfMigrationMilliStamp.equals(this.endOfMigrationMilliStamp)
    }

    /**
     * Checks the second character of scannedValue; "AY12" gives true, a one-character "Y" also
     * gives true, and an empty string gives false.
     */
    fun isALearningTest(): Boolean {
        return this.scannedValue.take(2).takeLast(1) == "Y"
    }

    /**
     * Rewrites exponent notation as HTML, so "1.5E3" becomes "1.5*10<sup>3</sup>"; a string
     * without "E" is returned unchanged.
     */
    fun nicePowerOfTen(canonical: String): String {
        DWTrace()
        return if (canonical.contains("E")) {
            canonical.replace("E", "*10<sup>") + "</sup>"
        } else {
            canonical
        }
    }

    /**
     * Done and analysed tests show a formatted result, migrating and ready tests show their status
     * text plus one warning sign per failure, and any other status shows only its localized status
     * text.
     */
    val htmlDisplayedSummary: String get() {
        return when (this.status) {
            Status.done,
            Status.analysed -> {

                val itemInfo = this.itemInfo
                var fractionDigits: Int
                var scientificExpression: Boolean
                if (itemInfo != null) {
                    // Without item settings the value is shown with one fraction digit in plain,
                    // not scientific, notation.
                    fractionDigits = itemInfo.fractionDigits ?: 1
                    scientificExpression = itemInfo.scientificExpression ?: false
                } else {
                    fractionDigits = 1
                    scientificExpression = false
                }

                // Significant digits, when the item defines them, take precedence over fraction
                // digits for the main value.
                var formatter = NumberFormatter()
                val significantDigits =itemInfo?. significantDigits
                if (significantDigits != null) {
                    formatter.usesSignificantDigits = true
                    formatter.minimumSignificantDigits =  significantDigits
                    formatter.maximumSignificantDigits =  significantDigits
                } else {
                    formatter.allowsFloats = true
                    formatter.minimumFractionDigits =  fractionDigits
                    formatter.maximumFractionDigits =  fractionDigits
                }
                if (scientificExpression) {
                    formatter.numberStyle = NumberStyle.scientific
                }

                var errorSign = ""
                // An interval of zero, or none at all, leaves only a space before the units;
                // otherwise a smaller, greyed "±" value is formatted with the same fraction
                // digits.
                val intervalValue = itemInfo?.interval ?: 0.0
                if (intervalValue == 0.0) {
                    errorSign = " "
                } else {
                    DWInfo("intervalValue = $intervalValue")
                    val formatter = NumberFormatter()
                    formatter.allowsFloats = true
                    formatter.minimumFractionDigits =  fractionDigits
                    formatter.maximumFractionDigits =  fractionDigits
                    formatter.positivePrefix = "±"
                    errorSign = "<span style='font-size: 75%; color: #AAA'> ${formatter.string(intervalValue)!!} </span>"
                }

                val units = itemInfo?.units ?: getStringResourceByName("units")

                // Quantitative scans expect quantitativeResult to be non-null and show it as
                // value, interval and units.
                if (this.analysisResult.rawResult == RawResult.quantitativeScan) {
                    val quantitativeMesure = this.analysisResult.quantitativeResult!!
                    val stringQuantitativeMesure = formatter.string(quantitativeMesure)!!
                    val quantitativeMesureSummary  = nicePowerOfTen(stringQuantitativeMesure) + errorSign + units
                    return "<span style='font: -apple-system-body;'>{{reply}}</span>"
                        .replace("{{reply}}", quantitativeMesureSummary)
                } else {
                    // Other results use the localized text "result_<rawResult name>", whose
                    // {{min}}, {{max}} and {{units}} placeholders are filled in below; the min and
                    // max stay empty unless parameters has a maxValue.
                    val replyKey = "result_${this.analysisResult.rawResult.name}"
                    val reply = getStringResourceByName(replyKey)
                    DWInfo("reply = $reply")
                    var minString = ""
                    var maxString = ""
                    val parameters = itemInfo?.parameters
                    if (parameters != null) {
                        val minValue = parameters.minValue
                        val maxValue = itemInfo?.parameters?.maxValue
                        if (maxValue != null) {
                            val formatter = NumberFormatter()
                            formatter.allowsFloats = true
                            formatter.minimumFractionDigits =  fractionDigits
                            formatter.maximumFractionDigits =  fractionDigits
                            if (scientificExpression) {
                                formatter.numberStyle = NumberStyle.scientific
                            }
                            minString = nicePowerOfTen(formatter.string(minValue)!!)
                            maxString = nicePowerOfTen(formatter.string(maxValue)!!)
                        }
                    }
                    return "<span style='font: -apple-system-body;'>{{reply}}</span>"
                        .replace("{{reply}}", reply)
                        .replace("{{min}}", minString)
                        .replace("{{max}}", maxString)
                        .replace("{{units}}", units)
                }
            }
            // With nbFailures at 2, two warning signs follow the status text; at 0, none are
            // added.
            Status.migrating,
            Status.ready
            -> getStringResourceByName("status_" + this.status.name) + "\u26a0\ufe0f".repeat(nbFailures)
            else
            -> getStringResourceByName("status_" + this.status.name)
        }
    }

    /**
     * Builds a Spanned for text views by wrapping the HTML summary in a sans-serif span.
     */
    val attributedDisplayedSummary: Spanned get() {
        val nightModeFlags =
            My.applicationContext.resources.configuration.uiMode and

                    Configuration.UI_MODE_NIGHT_MASK

        // Only night mode selects white; day mode, undefined and any other value select black.
        val color = when (nightModeFlags) {
            Configuration.UI_MODE_NIGHT_YES -> "#FFFFFF"
            Configuration.UI_MODE_NIGHT_NO -> "#000000"
            Configuration.UI_MODE_NIGHT_UNDEFINED -> "#000000"
            else -> "#000000"
        }
        // A {{color}} placeholder in the summary, if present, is replaced before parsing.
        return Html.fromHtml("""
                <span style="font-family: sans;">
                    ${htmlDisplayedSummary.replace("{{color}}", color)}
                </span>
            """
        )
    }

    /**
     * Returns the name of the icon to draw for the current status; the migrating name encodes the
     * end time and the tolerance window.
     */
    val rawIconName: String get() {
        return when (this.status) {
            Status.waiting -> "seen"
            Status.migrating, Status.ready -> {
                // The stamp is truncated to whole seconds, so 90500 ms gives 90.
                val endOfMigrationSeconds = this.endOfMigrationMilliStamp / 1000
                val itemInfo = this.itemInfo
                if (itemInfo != null) {
                    // The side-specific tolerance wins over the shared one, with 0.5 as the last
                    // default; 60 times 0.5 gives 30.0, so the name becomes
                    // "migrating_90_30.0_30.0".
                    val d1 = itemInfo.migrationToleranceBefore ?: itemInfo.migrationTolerance ?: 0.5
                    val d2 = itemInfo.migrationToleranceAfter ?: itemInfo.migrationTolerance ?: 0.5
                    "migrating_${endOfMigrationSeconds}_${60 * d1}_${60 * d2}"
                } else if (this.status == Status.migrating) {
                    "icon_0000_aaaf_0000"
                } else {
                    "icon_0000_07ff_0000"
                }
            }
            // Icons are looked up by item kind ("_" without an item) and then by raw result name,
            // with a fixed fallback when either lookup misses.
            Status.analysed, Status.done -> {
                val kind = itemInfo?.kind ?: "_"
                DWInfo("kind = $kind")
                val lesIconesOfKind = AnalysisManager.analysisIcons[kind]
                lesIconesOfKind?.get(analysisResult.rawResult.name) ?: "icon_0000_07ff_0000"
            }
            Status.expired -> "expired"
            else -> "icon_0000_000f_0000"
        }
    }

    /**
     * The callback gets a Map of evaluated values when published-result expressions are
     * configured, and otherwise the Test itself.
     */
    fun publishedResult(
        callback: ((Any?) -> Unit)
    ) {
        // Both the test and the expression map are embedded in the script as JSON literals, so the
        // script sees the Gson field names.
        if (My.globals.publishedResult.isNotEmpty()) {
            var testJSON = Gson().toJson(this)
            var publishedResultJSON = Gson().toJson(My.globals.publishedResult)
            DWInfo("testJSON = $testJSON")
            DWInfo("publishedResultJSON = $publishedResultJSON")
            // WebView must be created and used on the main thread, so this branch has to be called
            // from it; the callback then runs asynchronously.
            val webView = WebView(My.applicationContext)
            webView.settings.javaScriptEnabled = true
            // Each published-result value is an expression suffix evaluated against the test object
            val script = """
                    const test = $testJSON;
                    var publishedResult = $publishedResultJSON;

                    for (var key in publishedResult) {
                        if (publishedResult.hasOwnProperty(key)) {
                            try {
                                publishedResult[key] = eval("test" + publishedResult[key])
                            } catch (e) {
                                publishedResult[key] = null;
                                if (e instanceof SyntaxError) {
                                    // alert(e.message);
                                }
                            }
                        }
                    }

                    JSON.stringify(publishedResult)
                """
            DWInfo("script = “$script”")
            // An expression ".uuid" is evaluated as "test.uuid"; any expression that throws yields
            // null for its key instead of failing the whole map.
            webView.evaluateJavascript(script) { publishedResultString ->
                DWInfo("publishedResultString = “$publishedResultString”")
                // evaluateJavascript delivers the stringified object as a JSON string literal, so
                // it is decoded once into a String and again into a Map.
                publishedResultJSON = Gson().fromJson(publishedResultString, String::class.java)
                DWInfo("publishedResultJSON = $publishedResultJSON")
                val desiredResult: Any = Gson().fromJson(publishedResultJSON, Map::class.java)
                webView.destroy()
                callback.invoke(desiredResult)
            }
        } else {
            // Without configured expressions the callback is invoked synchronously, before this
            // method returns.
            callback.invoke(this)
        }
    }

    /**
     * Hashes the same single field that equals compares, keeping equal tests in the same hash
     * bucket.
     */
    override fun hashCode(): Int {
        return endOfMigrationMilliStamp.hashCode()
    }


}
