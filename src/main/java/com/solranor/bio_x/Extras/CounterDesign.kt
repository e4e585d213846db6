package com.solranor.bio_x.Extras

import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.SizeF

/**
 * The icon's drawings, in size units: placeholder shapes, one solid shape for each status icon,
 * a result bar of three segments, and the countdown as the outline of its text.
 */
object CounterDesign {
    val size = SizeF(100f, 100f)

    val plainBezierPath = Path().apply { addRoundRect(RectF(0f, 0f, 100f, 100f), 20f, 20f, Path.Direction.CW) }
    val leftBezierPath = Path().apply { addRect(RectF(10f, 35f, 36f, 65f), Path.Direction.CW) }
    val centerBezierPath = Path().apply { addRect(RectF(37f, 35f, 63f, 65f), Path.Direction.CW) }
    val rightBezierPath = Path().apply { addRect(RectF(64f, 35f, 90f, 65f), Path.Direction.CW) }
    val expiredBezierPath = Path().apply { addRect(RectF(25f, 25f, 75f, 75f), Path.Direction.CW) }
    val justSeenBezierPath = Path().apply { addCircle(50f, 50f, 25f, Path.Direction.CW) }
    val seenBezierPath = Path().apply { moveTo(50f, 22f); lineTo(78f, 74f); lineTo(22f, 74f); close() }
    val waitingBezierPath = Path().apply { moveTo(50f, 20f); lineTo(80f, 50f); lineTo(50f, 80f); lineTo(20f, 50f); close() }

    /** The outline of text (MMSS), centred in the icon. */
    fun uiBezierPathOutOf(text: String): Path {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 36f; textAlign = Paint.Align.CENTER }
        return Path().apply { paint.getTextPath(text, 0, text.length, 50f, 63f, this) }
    }
}
