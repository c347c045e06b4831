// Stand-in for the date_time_picker library's DateTimePicker: a row of number wheels (year, month, day, hour, minute).
package com.loper7.date_time_picker

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.NumberPicker
import java.util.Calendar

class DateTimePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val calendar = Calendar.getInstance()
    private val minCalendar = Calendar.getInstance().apply { add(Calendar.YEAR, -100) }
    private val maxCalendar = Calendar.getInstance().apply { add(Calendar.YEAR, 100) }
    private var displayType = FIELDS.indices.toList()
    private var global = 0
    private var wrap = true
    private var listener: ((Long) -> Unit)? = null
    private val row = LinearLayout(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) }
    private val pickers = FIELDS.indices.map { type ->
        NumberPicker(context).apply {
            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            setOnValueChangedListener { _, _, value -> pick(type, value) }
            row.addView(this, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    init {
        refresh()
    }

    /** Which wheels show: 0 year, 1 month, 2 day, 3 hour, 4 minute. */
    fun setDisplayType(types: IntArray) {
        displayType = types.toList()
        refresh()
    }

    /** 1 labels the wheels in Chinese (年, 月, 日, 时, 分); any other value shows the numbers alone. */
    fun setGlobal(global: Int) {
        this.global = global
        refresh()
    }

    /**
     * Below Android 10 this stub ignores the color, because the platform NumberPicker's text color
     * setter only exists from API 29; the library draws its own wheels and takes the theme color
     * on any version.
     */
    fun setThemeColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) pickers.forEach { it.textColor = color }
    }

    fun setMinMillisecond(millis: Long) {
        minCalendar.timeInMillis = millis
        changed()
    }

    fun setMaxMillisecond(millis: Long) {
        maxCalendar.timeInMillis = millis
        changed()
    }

    fun setWrapSelectorWheel(wrap: Boolean) {
        this.wrap = wrap
        refresh()
    }

    /** The listener hears the current timestamp at once, then every change. */
    fun setOnDateTimeChangedListener(listener: (Long) -> Unit) {
        this.listener = listener
        listener(calendar.timeInMillis)
    }

    private fun pick(type: Int, value: Int) {
        val field = FIELDS[type]
        if (field == Calendar.DAY_OF_MONTH) {
            calendar.set(field, value)
        } else {
            // The day is kept, or cut to the last day of the newly picked month.
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            calendar.set(field, if (field == Calendar.MONTH) value - 1 else value)
            calendar.set(Calendar.DAY_OF_MONTH, minOf(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
        }
        changed()
    }

    private fun changed() {
        calendar.timeInMillis = calendar.timeInMillis.coerceIn(minCalendar.timeInMillis, maxCalendar.timeInMillis)
        refresh()
        listener?.invoke(calendar.timeInMillis)
    }

    private fun refresh() {
        pickers.forEachIndexed { type, picker ->
            val field = FIELDS[type]
            val offset = if (field == Calendar.MONTH) 1 else 0
            // A wheel is bounded by the limit only while every larger unit equals the limit's.
            val low = if (sameAbove(minCalendar, type)) minCalendar.get(field) else calendar.getActualMinimum(field)
            val high = if (sameAbove(maxCalendar, type)) maxCalendar.get(field) else calendar.getActualMaximum(field)
            picker.visibility = if (type in displayType) VISIBLE else GONE
            picker.minValue = 0
            picker.maxValue = high + offset
            picker.minValue = low + offset
            picker.value = calendar.get(field) + offset
            picker.setFormatter { if (global == 1) "$it${LABELS[type]}" else "$it" }
            picker.wrapSelectorWheel = wrap
        }
    }

    private fun sameAbove(limit: Calendar, type: Int) =
        (0 until type).all { calendar.get(FIELDS[it]) == limit.get(FIELDS[it]) }

    private companion object {
        val FIELDS = intArrayOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE)
        val LABELS = arrayOf("年", "月", "日", "时", "分")
    }
}
