/*
 * Finds two dips in the column profile of a row-major byte grid and measures each one's area and
 * nearby intensity, writing the results into two PicInfo objects and an HTML/SVG preview string.
 * reduce derives row and column margin counts from row and column sums and sets error bits when an
 * edge search fails. getPicInfo sums each column between margins with getSumsMaxAndMin. It then
 * runs processSums on the raw profile and again on the smoothed one. processSums calls locatePics
 * for the control window (kind 0), then the test window, then createPreview, so the values left in
 * PicInfo and preview come from the smoothed pass.
 */
package com.solranor.bio_x

import com.solranor.bio_x.Extras.toPositiveInt

/**
 * These two constants place locatePics's search windows, which are measured in units of
 * nbItems/24: shiftedStripesPlaces moves both bounds one unit right, and widerStripesPlaces pushes
 * each bound 1.5 units outward.
 */
val shiftedStripesPlaces = 1.0
val widerStripesPlaces = 1.5

/**
 * Builds an HTML page holding one SVG whose x is the item index and whose y is the sum divided by
 * 20 (integer division). The viewbox spans nbItems across and starts at minimum/20. Control and
 * test must already be filled by locatePics, because their begin..end ranges index sums without
 * clamping.
 */
fun createPreview(nbItems: Int, sums: IntArray, maximum: Int, minimum: Int, control: PicInfo, test: PicInfo): String {

    var imagePreview = ("<html><body " +
            "style=\"" +
            "margin: 0;" +
            " width: 100%; " +
            "height: 100%; " +
            "\">" +
            "<svg xmlns=\"http://www.w3.org/2000/svg\" " +
            "height=\"95%\" width=\"100%\" viewbox=\"0 " +
            "${(minimum) / 20} " +
            "${nbItems} " +
            "${((maximum - minimum) / 20) + 1}" +
            "\" preserveAspectRatio=\"none\"" +
            ">" +
            "\n")

    // A vertical marker at each stripe's mid, drawn from the halfway level (minimum+maximum)/2/20
    // down to maximum/20.
    imagePreview += ("<polyline id=\"atControl\" points=\"" +
            "${control.mid}" +
            "," +
            "${(minimum + maximum) / 2 / 20}" +
            " " +
            "${control.mid}" +
            "," +
            "${maximum / 20}" +
            "\" style=\"fill: none; stroke: blue\" />")
    imagePreview += ("<polyline id=\"atTest\" points=\"" +
            "${test.mid}" +
            "," +
            "${(minimum + maximum) / 2 / 20}" +
            " " +
            "${test.mid}" +
            "," +
            "${maximum / 20}" +
            "\" style=\"fill: none; stroke: blue\" />")
    // The full profile: one "i, sum/20" point per item, space separated.
    imagePreview += "<polyline id=\"line\" points=\""
    imagePreview += (sums.mapIndexed { i, it -> "${i}, ${it / 20}" }.joinToString(" "))
    imagePreview += "\" style=\"fill: none; stroke: black\" />"

    DWInfo("sums = ${sums.size}")

    // These bands repeat the ranges used for intensityBefore and intensityAfter; as there, indexes
    // outside sums reuse the edge value.
    val testHalfWidth = test.halfWidth/2
    val testQuarterWidth = testHalfWidth/2
    val testIntensityBeforeRange = (test.begin - testHalfWidth + testQuarterWidth)..(test.begin + testQuarterWidth)
    DWInfo("testIntensityBeforeRange = ${testIntensityBeforeRange}")
    imagePreview += "<polyline id=\"beforeTest\" points=\""
    // Each band opens and closes with a point at maximum/20, so the filled polyline is bounded by
    // the curve and that level.
    imagePreview += "${test.begin - testHalfWidth + testQuarterWidth}" + "," + "${maximum / 20}" + " "
    imagePreview += testIntensityBeforeRange.map{
        "${it}" + "," + "${sums[it.coerceIn(0, sums.size - 1)] / 20}"
    }.joinToString(" ")
    imagePreview += " " + "${test.begin + testQuarterWidth}" + "," + "${maximum / 20}"
    imagePreview += ("\"" + " fill=\"lightgray\""+" stroke=\"none\"" + " />")

    val testIntensityAfterRange = (test.end - testQuarterWidth)..(test.end + testHalfWidth - testQuarterWidth)
    DWInfo("testIntensityAfterRange = ${testIntensityAfterRange}")
    imagePreview += "<polyline id=\"afterTest\" points=\""
    imagePreview += "${test.end - testQuarterWidth}" + "," + "${maximum / 20}" + " "
    imagePreview += testIntensityAfterRange.map{
        "${it}" + "," + "${sums[it.coerceIn(0, sums.size - 1)] / 20}"
    }.joinToString(" ")
    imagePreview += " " + "${test.end + testHalfWidth - testQuarterWidth}" + "," + "${maximum / 20}"
    imagePreview += ("\"" + " fill=\"lightgray\""+" stroke=\"none\"" + " />")

    val controlHalfWidth = control.halfWidth/2
    val controlQuarterWidth = controlHalfWidth/2
    val controlIntensityBeforeRange = (control.begin - controlHalfWidth + controlQuarterWidth)..(control.begin + controlQuarterWidth)
    DWInfo("controlIntensityBeforeRange = ${controlIntensityBeforeRange}")
    imagePreview += "<polyline id=\"beforeControl\" points=\""
    imagePreview += "${control.begin - controlHalfWidth + controlQuarterWidth}" + "," + "${maximum / 20}" + " "
    imagePreview += controlIntensityBeforeRange.map{
        "${it}" + "," + "${sums[it.coerceIn(0, sums.size - 1)] / 20}"
    }.joinToString(" ")
    imagePreview += " " + "${control.begin + controlQuarterWidth}" + "," + "${maximum / 20}"
    imagePreview += ("\"" + " fill=\"lightgray\""+" stroke=\"none\"" + " />")

    val controlIntensityAfterRange = (control.end - controlQuarterWidth)..(control.end + controlHalfWidth - controlQuarterWidth)
    DWInfo("controlIntensityAfterRange = ${controlIntensityAfterRange}")
    imagePreview += "<polyline id=\"afterControl\" points=\""
    imagePreview += "${control.end - controlQuarterWidth}" + "," + "${maximum / 20}" + " "
    imagePreview += controlIntensityAfterRange.map{
        "${it}" + "," + "${sums[it.coerceIn(0, sums.size - 1)] / 20}"
    }.joinToString(" ")
    imagePreview += " " + "${control.end + controlHalfWidth - controlQuarterWidth}" + "," + "${maximum / 20}"
    imagePreview += ("\"" + " fill=\"lightgray\""+" stroke=\"none\"" + " />")

    // locatePics clamps begin and end into 0..nbItems-1; when no level qualified both are 0, so
    // this draws a single point.
    val controlRange = (control.begin)..(control.end)
    DWInfo("controlRange = ${controlRange}")
    imagePreview += "<polyline id=\"control\" points=\""
    imagePreview += controlRange.map{
        "${it}" + "," + "${sums[it] / 20}"
    }.joinToString(" ")
    imagePreview += "\" style=\"fill: red; stroke: none\" />"

    val testRange = (test.begin)..(test.end)
    DWInfo("testRange = ${testRange}")
    imagePreview += "<polyline id=\"test\" points=\""
    imagePreview += testRange.map {
        "${it}" + "," + "${sums[it] / 20}" }.joinToString(" ")
    imagePreview += "\" style=\"fill: green; stroke: none\" />"

    imagePreview += "n./a."
    imagePreview += "</svg></body></html>"

    return imagePreview
}

/**
 * Locates one dip (a run of low sums) inside a fixed window and fills picInfo. It scans every
 * level from minimum to maximum and averages the run centres whose lengths fall between the two
 * width limits; the average gives mid. It then measures the area and the side intensities around
 * mid.
 */
fun locatePics(nbItems: Int, sums: IntArray,
               maximum: Int, minimum: Int,
               lower: Double, highter: Double,
               kind: Int, picInfo: PicInfo,
               useSmallerDistance: Boolean) {
    DWInfo("minimum, maximum = ${minimum}, ${maximum}")
    // Example: nbItems 240 gives a width of 17.28; with highter 2.0 the upper limit is 34.56, and
    // with lower 0.5 detectableLimit is 8.64.
    var averageDetectableWidth = 0.072 * nbItems
    var averageDetectableLimit = (averageDetectableWidth * highter)
    val detectableLimit: Double
    if ((averageDetectableLimit) < (nbItems)) {
        detectableLimit = (averageDetectableWidth * lower)
        DWInfo("averageDetectableWidth = ${(averageDetectableWidth+0.5).toInt()} in ${(detectableLimit+0.5).toInt()}, ${(averageDetectableLimit+0.5).toInt()} (/${nbItems})")
        var itemStartOffset: Int
        var itemEndOffset: Int
        // Example with nbItems 240: control window 25 until 85, test window 105 until 175 with
        // useSmallerDistance, otherwise 125 until 195. Every end stays below 20/24 of nbItems, so
        // indexes stay inside sums.
        if (kind == 0) {
            // search window of the control stripe
            itemStartOffset = ((3 + shiftedStripesPlaces - widerStripesPlaces)*nbItems/24).toInt()
            itemEndOffset = ((5 + shiftedStripesPlaces + 1 + widerStripesPlaces )*nbItems/24).toInt()
        } else {
            // search window of the test stripe
            if (useSmallerDistance) {
                itemStartOffset = ((11 + shiftedStripesPlaces - widerStripesPlaces) * nbItems / 24).toInt()
                itemEndOffset = ((14 + shiftedStripesPlaces + 1 + widerStripesPlaces) * nbItems / 24).toInt()
            } else {
                itemStartOffset = ((13 + shiftedStripesPlaces - widerStripesPlaces) * nbItems / 24).toInt()
                itemEndOffset = ((16 + shiftedStripesPlaces + 1 + widerStripesPlaces) * nbItems / 24).toInt()
            }
        }
        DWInfo("itemStartOffset, itemEndOffset = ${itemStartOffset}, ${itemEndOffset}")
        var nbMiddle = 0
        var midle = 0
        var tooWide = 0
        var maxOK = 0
        var itemBegin = 0
        var itemEnd = 0
        // Levels rise one by one, so at each level the run holds the items whose sum is at or
        // below it, and the run widens as the level goes up.
        for (rowValue_100 in minimum until maximum) {
            itemEnd = 0
            itemBegin = 0
            for (itemIndex in itemStartOffset until itemEndOffset) {
                if (sums[itemIndex] <= rowValue_100) {
                    if (itemEnd == 0) {
                        itemBegin = itemIndex
                    }
                    itemEnd++
                } else {
                    // A break drops the run when it holds fewer than detectableLimit items, so the
                    // next item at or below the level starts a new one. A longer run survives,
                    // and later items at or below the level keep adding to it, so itemEnd counts
                    // from itemBegin and is not always a contiguous length.
                    if ((itemEnd > 0) && (itemEnd < detectableLimit)) {
                        itemEnd = 0
                    }
                }
            }
            // A level counts only when the run is strictly longer than detectableLimit and
            // strictly shorter than averageDetectableLimit. Its centre itemBegin + itemEnd/2 is
            // added to midle for averaging.
            if ((itemEnd > detectableLimit) && (itemEnd < averageDetectableLimit)) {
                midle += itemBegin + itemEnd/2
                nbMiddle++
                if (maxOK != itemEnd) {
                    maxOK = itemEnd
                }
                // Because levels rise, startLevel ends as the highest qualifying level.
                picInfo.startLevel = rowValue_100
            } else {
                if ((itemEnd > averageDetectableLimit) && (tooWide == 0)) {
                    tooWide = 1
                }
            }
        }
        DWInfo("startLevel = ${picInfo.startLevel}")
        DWInfo("nbMiddle = ${nbMiddle}")
        // The measured fields are cleared here, but mid and halfWidth are written only when some
        // level qualified.
        picInfo.begin = 0
        picInfo.end = 0
        picInfo.area = 0
        picInfo.intensityBefore = 0
        picInfo.intensityAfter = 0
        if (nbMiddle != 0) {
            picInfo.mid = midle/nbMiddle
            DWTrace("mid = ${picInfo.mid} (-> ${sums[picInfo.mid]})")
            // Example: nbItems 240 gives halfWidth 239/14 = 17, so mid 50 spans begin 33 to end
            // 67.
            picInfo.halfWidth = (nbItems - 1)/14
            picInfo.begin = Math.max(0, picInfo.mid - picInfo.halfWidth)
            DWTrace("begin = ${picInfo.begin}")
            picInfo.end = Math.min(picInfo.mid + picInfo.halfWidth, nbItems - 1)
            DWTrace("end = ${picInfo.end}")
            // height is the drop between the two ends. The area below a horizontal line at
            // sums[begin] is computed first, and the triangle between that line and the straight
            // line joining begin and end is then subtracted. That triangle is about height times
            // halfWidth, since the span is 2*halfWidth wide.
            val height = sums[picInfo.begin] - sums[picInfo.end]
            DWTrace("height = ${height}")
            val startLevel = sums[picInfo.begin]
            DWTrace("startLevel = ${startLevel}")
            picInfo.area = (picInfo.begin..picInfo.end).map { startLevel - sums[it] + 1 }.sum()
            DWTrace("area horizontal basis = ${picInfo.area}")
            picInfo.area -= height * picInfo.halfWidth
            DWTrace("area inclined basis = ${picInfo.area}")

            // Example with halfWidth 17 and begin 33: 17/2 = 8 and 17/4 = 4 give indexes 29..37.
            // Each adds maximum - sum + 1, so lower sums count as stronger intensity, and negative
            // indexes reuse sums[0].
            val intensityBeforeRange = (picInfo.begin - picInfo.halfWidth/2 + picInfo.halfWidth/4)..(picInfo.begin + picInfo. halfWidth/4)
            for (index in intensityBeforeRange) {
                if (index < 0) {
                    picInfo.intensityBefore += maximum - sums[0] + 1
                } else {
                    picInfo.intensityBefore += maximum - sums[index] + 1
                }
            }

            // Example with end 67: indexes 63..71; indexes past the last item reuse its value.
            val intensityAfterRange = (picInfo.end - picInfo.halfWidth/4)..(picInfo.end + picInfo. halfWidth/2 - picInfo.halfWidth/4)
            for (index in intensityAfterRange) {
                if (index > (sums.size - 1)) {
                    picInfo.intensityAfter += maximum - sums[sums.size - 1] + 1
                } else {
                    picInfo.intensityAfter += maximum - sums[index] + 1
                }
            }
            // A negative area can occur when the inclined-basis correction exceeds the horizontal
            // area; it is clamped to 0.
            if (picInfo.area < 0) {
                DWWarning("picInfo.area reset to 0 (was ${picInfo.area})")
                picInfo.area = 0
            }
        }
    } else {
        // On this branch picInfo is not written at all, so it keeps whatever values it held
        // before.
        DWInfo("Not enought point for asked maximum")
    }
}

/**
 * Control must be located before the preview is built, since createPreview reads both PicInfo
 * objects. Each call replaces preview.value.
 */
fun processSums(nbItems: Int, sums: IntArray,
                maximum: Int, minimum: Int,
                lower: Double, highter: Double,
                control: PicInfo, test: PicInfo,
                preview: inout_String,
                useSmallerDistance: Boolean) {
    locatePics(nbItems, sums, maximum, minimum, lower, highter, 0, control,useSmallerDistance)
    locatePics(nbItems, sums, maximum, minimum, lower, highter, 1, test, useSmallerDistance)
    preview.value = createPreview(nbItems, sums, maximum, minimum, control,test)
}

/**
 * Fills sums[ix] with the total of column columnsBefore+ix over rows
 * rowsBefore..nbRows-rowsAfter-1. Each byte goes through toPositiveInt. sums must hold
 * nbColumns-columnsBefore-columnsAfter entries. Returns -1 without touching anything when the
 * margins leave no column or no row.
 */
fun getSumsMaxAndMin(nbColumns: Int, nbRows: Int, array: ByteArray,
                        columnsBefore: Int, columnsAfter: Int,
                        rowsBefore: Int, rowsAfter: Int,
                        sums: IntArray,
                        maximum: inout_Int,
                        minimum: inout_Int): Int {

    DWTrace()

    var status = 0

    if ((nbColumns > (columnsBefore + columnsAfter)) &&
            (nbRows > (rowsBefore + rowsAfter)))
    {
        maximum.value = 0
        // Zero sums are left out of the minimum. If every sum is 0, minimum stays 1_000_000.
        minimum.value = 1_000_000

        for (jx in columnsBefore..(nbColumns - columnsAfter - 1)) {
            val ix = jx - columnsBefore

            sums[ix] = 0
            for (jy in rowsBefore..(nbRows - rowsAfter - 1)) {
                sums[ix] += array[jx + jy * nbColumns].toPositiveInt()
            }

            if (sums[ix] > maximum.value) {
                maximum.value = sums[ix]
            }
            if ((sums[ix] < minimum.value) && (sums[ix] != 0)) {
                minimum.value = sums[ix]
            }
        }
    } else	{
        status= -1
    }

    return status
}

/**
 * Moving average over three neighbours, with two-item averages at both ends. Integer division
 * truncates: [10, 20, 40] becomes [15, 23, 30]. Needs nbItems of at least 2, because index 0 reads
 * index 1.
 */
fun smoothSums(nbItems: Int, sums: IntArray, maximum: Int, minimum: Int, smoothedSums: IntArray) {
    for (index in 0 until nbItems) {
        if (index == 0) {
            smoothedSums[index] = (sums[index] + sums[index+1])/2
        } else {
            if (index == nbItems-1)
                smoothedSums[index] = (sums[index-1] + sums[index])/2
            else
                smoothedSums[index] = (sums[index-1] + sums[index] + sums[index+1])/3
        }
    }
}

/**
 * Returns 0 after both passes, or -2 when the margins leave nothing to sum. The ratio is logged
 * after the raw pass and again after smoothing. control, test and preview keep the smoothed
 * results.
 */
fun getPicInfo(nbColumns: Int, nbRows: Int, array: ByteArray,
               columnsBefore: Int,  columnsAfter: Int,
               rowsBefore: Int, rowsAfter: Int,
               spliner: Int,
               lower: Double, highter: Double,
               control: PicInfo, test: PicInfo,
               preview: inout_String,
               useSmallerDistance: Boolean): Int {

    var rowMax_100: inout_Int = inout_Int(0)
    var rowMin_100: inout_Int = inout_Int(1_000_000)
    var maxIndex = nbColumns - (columnsBefore + columnsAfter)
    // One entry per kept column, matching the size getSumsMaxAndMin expects.
    var sums_100 = IntArray(maxIndex)

    var statusLevel = 0

    if (getSumsMaxAndMin(nbColumns, nbRows, array,
            columnsBefore, columnsAfter,
            rowsBefore, rowsAfter,
            sums_100,
            rowMax_100, rowMin_100) == 0) {

        processSums(maxIndex, sums_100, rowMax_100.value, rowMin_100.value,
                lower, highter, control, test, preview, useSmallerDistance)
        DWInfo("ratio before smooth = ${test.area.toDouble()/control.area}")

        val newSums_100 = IntArray(maxIndex, { _ -> 0})

        // Each round smooths twice, out to newSums_100 and back, so the result is always in
        // sums_100. A spliner of 0 repeats the raw analysis.
        for (count in 0 until spliner) {
            smoothSums(maxIndex, sums_100, rowMax_100.value, rowMin_100.value, newSums_100)
            smoothSums(maxIndex, newSums_100, rowMax_100.value, rowMin_100.value, sums_100)
        }
        // maximum and minimum are still those of the raw sums; they are not recomputed after
        // smoothing.
        processSums(maxIndex, sums_100, rowMax_100.value, rowMin_100.value,
                lower, highter, control, test, preview, useSmallerDistance)
        DWInfo("ratio after smooth = ${test.area.toDouble()/control.area}")
        statusLevel = 0
    } else {
            DWError("### error: can't compute sum")
            statusLevel = -2
    }

    return statusLevel
}

/**
 * Derives margins from row and column sums, skipping the outer border. It returns a bit mask: 1
 * and 2 when the row search runs off the top or bottom, 4 and 8 when the column search reaches the
 * middle, 16 and 32 when fewer than 12 rows or columns remain, and -1 when either dimension is 2
 * or less. Margins that fail stay 0.
 */
fun reduce(nbColumns: Int, nbRows: Int, array: ByteArray,
           columnsBefore: inout_Int, columnsAfter: inout_Int,
           rowsBefore: inout_Int, rowsAfter: inout_Int): Int {

    var errorMask: Int = 0

    columnsBefore.value = 0
    columnsAfter.value = 0
    rowsBefore.value = 0
    rowsAfter.value = 0

    if ((nbColumns > 2) && (nbRows > 2)) {
        DWInfo("nbColumns = ${nbColumns}\nnbRows = ${nbRows}")

        // sums[r-1] holds row r, so rows 1..nbRows-2 fill indexes 0..nbRows-3.
        val sums = IntArray(nbRows-2)
        var rowTotal = 0
        var squareRowTotal: Long = 0
        // outer border rows and columns are skipped
        for (rIx in 1..(nbRows - 2)) {
            sums[rIx - 1] = 0
            for (cIx in 1..(nbColumns - 2)) {
                sums[rIx - 1] += array[cIx + rIx * nbColumns].toPositiveInt()
            }
            rowTotal += sums[rIx - 1]
            squareRowTotal += sums[rIx - 1].toLong() * sums[rIx - 1].toLong()
        }
        DWInfo("row total\t${rowTotal}")
        DWInfo("square row total\t${squareRowTotal}")
        val rowAverage = rowTotal / sums.size
        DWInfo("row average\t${rowAverage}")
        // The variance is the mean of squares minus the squared mean, with the mean of squares
        // computed in Long integer division before the square root.
        val rowStandardDev = Math.sqrt((squareRowTotal / sums.size - rowAverage.toLong() * rowAverage.toLong()).toDouble()).toInt()
        DWInfo("row standard dev is \t${rowStandardDev}")
        // Rows at or above this limit count as part of the bright band that the searches walk
        // through.
        val rowLimit = rowAverage + rowStandardDev / 2
        DWInfo("rowLimit \t$rowLimit")
        // from middle of array search first value

        val middleRow = nbRows / 2
        // Walks up from the middle while rows stay at or above rowLimit and stops at the first row
        // below it. Reaching 0 means no such row was found.
        var rowBefore = middleRow
        while ((rowBefore >= 1) && (sums[rowBefore - 1] >= rowLimit)) {
            rowBefore -= 1
        }
        if (rowBefore != 0) {
            // Example: nbRows 100 with rows 20..80 above the limit gives rowBefore 19 and rowAfter
            // 81, so rowsBefore and rowsAfter are both 23 and getSumsMaxAndMin keeps rows 23..76.
            rowsBefore.value = rowBefore + 4
            DWInfo("# rows before\t${rowsBefore}")
        } else {
            errorMask = errorMask or 1          // rows before overflow
        }

        var rowAfter = middleRow
        // upper limit = sums.size
        while ((rowAfter <= sums.size) && (sums[rowAfter - 1] >= rowLimit)) {
            rowAfter += 1
        }
        if (rowAfter != (nbRows - 1)) {
            rowsAfter.value = nbRows - rowAfter + 4
            DWInfo("# rows after\t${rowsAfter}")
        } else {
            errorMask = errorMask or 2          // rows after overflow
        }

        // When a row search fails, its margin stays 0, so this check counts only the margins that
        // were found.
        if ((nbRows - rowsBefore.value - rowsAfter.value) < 12) {
            errorMask = errorMask or (1 shl 4)   // less than 12 rows remains
        }

        // Column sums take only the rows outside the kept band, meaning rows above rowsBefore and
        // below nbRows - rowsAfter. In the example those are rows 1..22 and 78..98.
        val sumsA = IntArray(nbColumns-2)
        var columnTotal = 0
        // outer border rows and columns are skipped
        for (cIx in 1..(nbColumns - 2)) {
            sumsA[cIx - 1] = 0
            for (rIx in 1..(nbRows - 2)) {
                if ((rIx < rowsBefore.value) || (rIx > (nbRows - rowsAfter.value))) {
                    sumsA[cIx - 1] += array[cIx + rIx * nbColumns].toPositiveInt()
                }
            }
            columnTotal += sumsA[cIx - 1]
        }
        val columnAverage = columnTotal / sumsA.size
        DWInfo("column average\t${columnAverage}")
        val middleColumn = nbColumns / 2
        // Walks right from column 1 while columns are at or above the average. Stopping at
        // middleColumn counts as failure.
        var columnBefore = 1
        while ((columnBefore < middleColumn) && (sumsA[columnBefore - 1] >= columnAverage)) {
            columnBefore += 1
        }
        if (columnBefore != middleColumn) {
            columnsBefore.value = columnBefore
            DWInfo("#columns before\t${columnsBefore}")
        } else {
            errorMask = errorMask or 4          // columns before overflow
        }

        // Walks left from the last inner column, index nbColumns-2, under the same rule.
        // columnsAfter is then nbColumns - columnAfter, so the last column getSumsMaxAndMin keeps
        // is columnAfter - 1.
        var columnAfter = sumsA.size
        while ((columnAfter > middleColumn) && (sumsA[columnAfter - 1] >= columnAverage)) {
            columnAfter -= 1
        }
        if (columnAfter != middleColumn) {
            columnsAfter.value = nbColumns - columnAfter
            DWInfo("#columns after\t${columnsAfter}")
        } else {
            errorMask = errorMask or 8          // columns after overflow
        }
        if ((nbColumns - columnsBefore.value - columnsAfter.value) < 12) {
            errorMask = errorMask or (1 shl 5)      // less than 12 columns remains
        }
    } else {
        errorMask = -1
        DWError("bad parameters (sums)")
    }

    return errorMask
}
