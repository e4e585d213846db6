/*
 * Custom view that reads the underscore-separated rawIcon string on every draw and paints a
 * layered icon from shapes held by CounterDesign. onDraw first chooses colours and fills plainPath
 * and enclosedIconPath. The choice depends on how many fields the string has and on its first
 * field. It then scales the canvas from CounterDesign.size to the canvas and draws the plain,
 * left, centre, right and enclosed layers in that order. Every colour starts fully transparent, so
 * any layer a case leaves alone is drawn invisibly.
 */
package com.solranor.bio_x.Extras

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.util.AttributeSet
import android.view.View
import com.solranor.bio_x.DWWarning
import kotlin.math.abs

class TestsFragmentIconView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    /**
     * The default "___" splits into four empty fields and hits the "" branch of the four-field
     * case, so nothing visible is drawn. Assigning this property does not redraw by itself; the
     * value is read when the view next draws.
     */
    var rawIcon: String = "___"
    init {
        // Below API 28 the view draws through a software layer rather than a hardware one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Paired with restore at the end, so the scale applied below does not carry over to later
        // drawing on this canvas.
        canvas.save()

        // Alpha-0 defaults: a layer keeps this transparent colour unless a branch below assigns
        // another.
        var plainPathColor      = Color.argb(0 , 0   , 0   , 0  )
        var leftPathColor       = Color.argb(0 , 0   , 0   , 0  )
        var centerPathColor     = Color.argb(0 , 0   , 0   , 0  )
        var rightPathColor      = Color.argb(0 , 0   , 0   , 0  )
        var plainPath           = Path()
        var enclosedIconPath    = Path()
        var enclosedTextColor   = Color.argb(0 , 0   , 0   , 0  )

        // split keeps empty fields, so "a__b" yields four fields and a string without underscores
        // yields one.
        val params = rawIcon.split("_")
        when (params.size) {
            // Single-field status: a status glyph over the plain outline, with the glyph painted
            // white.
            1 -> {
                when (params[0]) {
                    "expired" -> {
                        enclosedIconPath.addPath(CounterDesign.expiredBezierPath)
                        plainPathColor = Color.BLACK
                    }
                    "justseen" -> {
                        enclosedIconPath.addPath(CounterDesign.justSeenBezierPath)
                        plainPathColor = Color.argb(255 , 21  , 122 , 255)
                    }
                    "seen" -> {
                        enclosedIconPath.addPath(CounterDesign.seenBezierPath)
                        plainPathColor = Color.argb(255 , 21  , 122 , 255)
                    }
                    "waiting" -> {
                        enclosedIconPath.addPath(CounterDesign.waitingBezierPath)
                        plainPathColor = Color.GRAY
                    }
                    else -> { DWWarning("unknown single parameter action") }
                }
                // Added even for an unknown status, but then plainPathColor is still transparent,
                // so the outline does not show.
                plainPath.addPath(CounterDesign.plainBezierPath)
                enclosedTextColor = Color.WHITE
            }
            // Three colour fields for the left, centre and right segments, drawn over a plain
            // outline.
            3 -> {
                // each 4-digit RGBA parameter is expanded to #AARRGGBB
                val leftColor = "#${params[0][3]}${params[0][3]}${params[0][0]}${params[0][0]}${params[0][1]}${params[0][1]}${params[0][2]}${params[0][2]}"
                val centerColor = "#${params[1][3]}${params[1][3]}${params[1][0]}${params[1][0]}${params[1][1]}${params[1][1]}${params[1][2]}${params[1][2]}"
                val rightColor = "#${params[2][3]}${params[2][3]}${params[2][0]}${params[2][0]}${params[2][1]}${params[2][1]}${params[2][2]}${params[2][2]}"
                plainPathColor = Color.argb(255 , 242 , 242 , 229)
                plainPath.addPath(CounterDesign.plainBezierPath)
                // Color.parseColor throws IllegalArgumentException when the built string is not a
                // valid hex colour.
                leftPathColor = Color.parseColor(leftColor)
                centerPathColor = Color.parseColor(centerColor)
                rightPathColor = Color.parseColor(rightColor)
            }
            // Four fields: the first selects the action and the other three carry its data.
            4 -> {
                when (params[0]) {
                    "icon" -> {
                        // each 4-digit RGBA parameter is expanded to #AARRGGBB
                        val leftColor = "#${params[1][3]}${params[1][3]}${params[1][0]}${params[1][0]}${params[1][1]}${params[1][1]}${params[1][2]}${params[1][2]}"
                        val centerColor = "#${params[2][3]}${params[2][3]}${params[2][0]}${params[2][0]}${params[2][1]}${params[2][1]}${params[2][2]}${params[2][2]}"
                        val rightColor = "#${params[3][3]}${params[3][3]}${params[3][0]}${params[3][0]}${params[3][1]}${params[3][1]}${params[3][2]}${params[3][2]}"
                        plainPathColor = Color.argb(255 , 242 , 242 , 229)
                        plainPath.addPath(CounterDesign.plainBezierPath)
                        leftPathColor = Color.parseColor(leftColor)
                        centerPathColor = Color.parseColor(centerColor)
                        rightPathColor = Color.parseColor(rightColor)
                    }
                    "migrating" -> {
                        val limitTime  = params[1].toDouble()
                        val delay      = params[2].toDouble()
                        val duration   = params[3].toDouble()
                        // Integer division drops the milliseconds before conversion; for example,
                        // 12345678 ms gives 12345.0.
                        val currentTime = (System.currentTimeMillis() / 1000).toDouble()

                        // From 6000 seconds past limitTime onward, the countdown gives way to the
                        // expired glyph in white on a red plain outline.
                        if (currentTime >= (limitTime + 6000)) {
                            plainPath.addPath(CounterDesign.plainBezierPath)
                            enclosedIconPath.addPath(CounterDesign.expiredBezierPath)
                            plainPathColor = Color.RED
                            enclosedTextColor = Color.WHITE
                        } else {
                            // The distance from limitTime is taken in either direction, so the
                            // digits count down before the limit and up after it. For example,
                            // diff 125 gives minutes 2, secs 5 and text "0205"; more than 99
                            // minutes yields more than four digits. This branch adds no plain
                            // outline, so only the digits are drawn.
                            val diff = abs(currentTime - limitTime).toInt()
                            val secs = diff % 60
                            val minutes = diff / 60
                            val text = String.format("%02d%02d", minutes, secs)
                            // The digits are red once currentTime is past limitTime, and grey
                            // while it is more than delay + 0.5 seconds before it. Otherwise they
                            // take the fixed opaque colour below.
                            if (currentTime >= limitTime + duration || currentTime > limitTime) {
                                enclosedTextColor = Color.RED
                            } else if (currentTime < limitTime - delay - 0.5) {
                                enclosedTextColor = Color.GRAY
                            } else {
                                enclosedTextColor = Color.argb(255 , 0   , 127 , 0  )
                            }
                            // The digit string is turned into a path by CounterDesign and filled
                            // with enclosedTextColor.
                            enclosedIconPath.addPath(CounterDesign.uiBezierPathOutOf(text))
                        }
                    }
                    "" -> { }
                    else -> { DWWarning("unknown three parameters action for \u2018$rawIcon\u2019") }
                }
            }
            else -> { DWWarning("unknown action") }
        }

        // All shapes are defined in CounterDesign.size coordinates. For example, a 200×100 canvas
        // with a 100×50 size scales by 2 on both axes.
        canvas.scale(canvas.width.toFloat() / CounterDesign.size.width, canvas.height.toFloat() / CounterDesign.size.height)
        // A stroke width of 0 with Paint's default FILL style fills each path. One paint is
        // reused, and only its colour changes per layer.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = 0F
            color = plainPathColor
        }
        canvas.drawPath(plainPath, paint)

        // The three segment paths are drawn on every pass; outside the colour cases their colour
        // stays transparent.
        paint.color = leftPathColor
        canvas.drawPath(CounterDesign.leftBezierPath, paint)

        paint.color = centerPathColor
        canvas.drawPath(CounterDesign.centerBezierPath, paint)

        paint.color = rightPathColor
        canvas.drawPath(CounterDesign.rightBezierPath, paint)

        paint.color = enclosedTextColor
        // Drawn last, so the glyph or digits sit on top of the outline and the segments.
        canvas.drawPath(enclosedIconPath, paint)

        canvas.restore()
    }
}
