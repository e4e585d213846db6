/*
 * Fills the RecyclerView rows from TestsManager, which supplies both the row count and the test at
 * each position. Every row is inflated from test_cell and wrapped in an ItemHolder that receives
 * this adapter's fragment and activity for click handling. Binding gives the holder its test, sets
 * the icon by name, and builds an HTML title coloured for the current night mode. It also builds a
 * subtitle from the product item, when there is more than one product entry, and from the
 * end-of-migration time.
 */
package com.solranor.bio_x.MainScreen

import android.app.Activity
import android.content.res.Configuration
import android.text.Html
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.solranor.bio_x.My
import com.solranor.bio_x.ProductsManager
import com.solranor.bio_x.R
import com.solranor.bio_x.TestsManager
import java.util.Calendar
import java.util.Locale

internal class ItemAdapter(fragment: Fragment, activity: Activity?): RecyclerView.Adapter<ItemHolder>() {
    var activity: Activity? = activity
    var fragment: Fragment? = fragment

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.test_cell, parent, false)
        // Both fragment and activity must be non-null when holders are created; the !! casts throw
        // otherwise.
        return ItemHolder(v, this.fragment!!, this.activity!!)
    }

    /**
     * Looks a string resource up by name in the app package; getIdentifier returns 0 for an
     * unknown name, and getString(0) then throws Resources.NotFoundException.
     */
    private fun getStringResourceByName(aString: String): String {
        val packageName: String = My.applicationContext.packageName
        val resId: Int = My.applicationContext.getResources().getIdentifier(aString, "string", packageName)
        return My.applicationContext.getResources().getString(resId) ?: ""
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        // When no test exists at this position, the holder keeps whatever it showed before.
        val test = TestsManager.shared.testAtIndex(position)
        if (test != null) {
            holder.test = test

            val color: String
            // Keeps only the night bits of uiMode; a null activity yields 0, which equals
            // UI_MODE_NIGHT_UNDEFINED and so gives black.
            val nightModeFlags: Int = activity?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK) ?: 0
            when (nightModeFlags) {
                Configuration.UI_MODE_NIGHT_YES -> color = "#FFFFFF"
                Configuration.UI_MODE_NIGHT_NO -> color = "#000000"
                Configuration.UI_MODE_NIGHT_UNDEFINED -> color = "#000000"
                else -> color = "#000000"
            }

            val resultRawString = test.htmlDisplayedSummary

            val rawIconName = test.rawIconName
            val resourceId = activity?.resources?.getIdentifier(rawIconName, "drawable", activity?.packageName)

            // The icon is only set when the activity's resources are available
            if (resourceId != null) {
                holder.testsFragmentIconView?.rawIcon = test.rawIconName
            }

            // Only the name and the dash take the mode colour, for example white in night mode;
            // the summary HTML after them carries its own styling.
            holder.testTitleTextView?.setText(Html.fromHtml(
                "<span style='color:$color;'>${test.htmlName} — </span>" +
                        resultRawString))

            var testSubtitle: String = ""

            val productsEntries = ProductsManager.shared.productsEntries
            // The product item appears only when there are two or more product entries; {{item}}
            // in the title template is replaced by the item's text.
            if (productsEntries.size > 1) {
                val qrInfo = test.qrInfo
                if (qrInfo != null) {
                    testSubtitle = My.globals.title.replace("{{item}}", qrInfo.item.toString())
                }
            }
            // A stamp of -1 means there is no end time; an empty subtitle then becomes just "—".
            if (test.endOfMigrationMilliStamp == -1L) {
                if (!testSubtitle.isEmpty()) {
                } else {
                    testSubtitle = testSubtitle + "—"
                }
            } else {
                if (!testSubtitle.isEmpty()) {
                    testSubtitle = testSubtitle + " — "
                }

                // The stamp is shown in the device's default time zone using the pattern "dd MMM
                // yyyy HH:mm", for example "Item 3 — " followed by the formatted time.
                val calendar = Calendar.getInstance(Locale.getDefault())
                calendar.setTimeInMillis(test.endOfMigrationMilliStamp)
                val dateStart = DateFormat.format("dd MMM yyyy HH:mm", calendar).toString()
                testSubtitle = testSubtitle + dateStart
            }

            holder.testSubtitleTextView?.setText(testSubtitle)
        }
    }

    /**
     * Upper-cases only a lower-case first character using Locale.ROOT titlecase, so "abc" becomes
     * "Abc" and an empty string comes back unchanged.
     */
    private fun capitalizedSentence(sentence: String): String {
        var newSentence: String = sentence
        if (newSentence.length > 0) {
            val first = newSentence[0]
            val firstString = if (first.isLowerCase()) first.titlecase(Locale.ROOT) else first.toString()
            newSentence = StringBuilder().append(firstString).append(newSentence.substring(1)).toString()
        }
        return newSentence
    }

    override fun getItemCount(): Int {
        // Must agree with the range testAtIndex accepts, since positions 0 up to this count minus
        // one are bound.
        return TestsManager.shared.testsCount
    }
}
