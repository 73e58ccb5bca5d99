/*
 * Draws a stacked bar chart with one equal-width slot per point. Each point's p1, p2 and p3 values
 * are stacked bottom-up in three fixed colours, scaled against the tallest day, and the point's
 * label is centred under its bar. setData keeps its own copy of the list and requests a redraw,
 * and onDraw reads only that copy.
 */
package com.dortevo.funtastic

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

// Grafik batang pickup harian (30 hari): satu batang per hari, bertumpuk per sesi pickup 1/2/3,
// dengan label tanggal di bawahnya.
class MonthlyPickupChartView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    data class ChartPoint(val tanggal: String, val label: String, val p1: Float, val p2: Float, val p3: Float, val total: Float)

    private var points: List<ChartPoint> = emptyList()
    private val warnaSesi = intArrayOf(Color.parseColor("#3B82F6"), Color.parseColor("#1E3A8A"), Color.parseColor("#A855F7"))
    private val paintBar = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 8f * resources.displayMetrics.scaledDensity
        color = ContextCompat.getColor(context, R.color.theme_text_secondary)
    }

    fun setData(points: List<ChartPoint>) {
        this.points = points.toList()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (points.isEmpty()) {
            canvas.drawText("Belum ada data pickup", width / 2f, height / 2f, paintLabel)
            return
        }
        val labelH = paintLabel.textSize * 1.6f
        val chartH = height - labelH
        // The scale is the largest of total or session sum over all points. When all of them are
        // zero it falls back to 1, so nothing is divided by zero.
        val maxTotal = points.maxOf { maxOf(it.total, it.p1 + it.p2 + it.p3) }.takeIf { it > 0f } ?: 1f
        val slot = width.toFloat() / points.size
        // Example: 30 points on 600 px give 20 px slots and 14 px bars, each starting 3 px into
        // its slot.
        val barW = slot * 0.7f
        points.forEachIndexed { i, pt ->
            val left = i * slot + (slot - barW) / 2
            var bottom = chartH
            floatArrayOf(pt.p1, pt.p2, pt.p3).forEachIndexed { sesi, nilai ->
                if (nilai > 0f) {
                    val h = nilai / maxTotal * chartH
                    paintBar.color = warnaSesi[sesi]
                    canvas.drawRect(left, bottom - h, left + barW, bottom, paintBar)
                    // Raising bottom makes the next session stack on top of this one; zero or
                    // negative values draw nothing.
                    bottom -= h
                }
            }
            canvas.drawText(pt.label, left + barW / 2, height - paintLabel.textSize * 0.4f, paintLabel)
        }
    }
}
