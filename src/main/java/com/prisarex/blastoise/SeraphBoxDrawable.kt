/*
 * Draws a filled box with chamfered corners inside the drawable's bounds, optionally outlined and
 * marked by two thin lines near the top and bottom edges. The path and the three paints are reused
 * on every draw call. setAlpha only stores a factor, which draw later multiplies into each paint's
 * alpha. setColorFilter applies one filter to all three paints.
 */
package com.prisarex.blastoise

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable

private class SeraphBoxDrawable(
    private val fillColor: Int,
    private val strokeColor: Int?,
    private val unitPx: Float,
    private val strokePx: Float,
) : Drawable() {
    private val path = Path()
    private var drawAlpha = 255
    private val fillPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    private val strokePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.MITER
        strokeCap = Paint.Cap.SQUARE
        isAntiAlias = true
    }
    private val accentPaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.SQUARE
        isAntiAlias = true
    }

    override fun draw(canvas: Canvas) {
        val r = bounds
        if (r.width() <= 0 || r.height() <= 0) return
        // The chamfer is unitPx, capped at a fifth of the shorter side and kept at least one
        // pixel; for example, unitPx 12 on a 40x100 box gives min(12, 8) = 8.
        val cut = unitPx.coerceAtMost(minOf(r.width(), r.height()) / 5f).coerceAtLeast(1f)
        val sw = strokePx.coerceAtLeast(1f)
        // Each edge moves inward by half the stroke width so the stroke stays within bounds; for
        // example, a 4 px stroke moves every edge 2 px in.
        val left = r.left + sw / 2f
        val top = r.top + sw / 2f
        val right = r.right - sw / 2f
        val bottom = r.bottom - sw / 2f

        // Box outline with each corner chamfered by `cut`
        path.reset()
        path.moveTo(left + cut, top)
        path.lineTo(right - cut, top)
        path.lineTo(right, top + cut)
        path.lineTo(right, bottom - cut)
        path.lineTo(right - cut, bottom)
        path.lineTo(left + cut, bottom)
        path.lineTo(left, bottom - cut)
        path.lineTo(left, top + cut)
        path.close()

        fillPaint.color = fillColor
        // Setting color just above resets alpha to the colour's own alpha, so this scaling runs
        // once per draw and does not compound; a colour with alpha 128 and drawAlpha 128 gives
        // 128*128/255 = 64.
        fillPaint.alpha = fillPaint.alpha * drawAlpha / 255
        canvas.drawPath(path, fillPaint)
        strokeColor?.let { c ->
            strokePaint.color = c
            strokePaint.alpha = strokePaint.alpha * drawAlpha / 255
            strokePaint.strokeWidth = sw
            canvas.drawPath(path, strokePaint)
            accentPaint.color = c
            // The accent lines use a fixed base alpha of 150 scaled by drawAlpha, not the stroke
            // colour's alpha.
            accentPaint.alpha = 150 * drawAlpha / 255
            accentPaint.strokeWidth = maxOf(1f, sw / 1.4f)
            val inset = cut * 2f
            canvas.drawLine(left + inset, top + cut * 1.35f, right - inset, top + cut * 1.35f, accentPaint)
            canvas.drawLine(left + inset, bottom - cut * 1.35f, right - inset, bottom - cut * 1.35f, accentPaint)
            accentPaint.alpha = 255
        }
    }

    /**
     * The value is only stored here, so it takes effect on the next draw.
     */
    override fun setAlpha(alpha: Int) {
        drawAlpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        strokePaint.colorFilter = colorFilter
        accentPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
}
