package com.dortevo.funtastic

import android.content.Context
import android.util.AttributeSet
import android.view.View

class MonthlyPickupChartView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    data class ChartPoint(val tanggal: String, val label: String, val p1: Float, val p2: Float, val p3: Float, val total: Float)

    fun setData(points: List<ChartPoint>) {
        invalidate()
    }
}
