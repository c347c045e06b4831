/*
 * Bottom sheet dialog for picking a date. The picker's change listener records the latest
 * timestamp, and the confirm button closes the dialog and hands that timestamp to the registered
 * listener.
 */
package com.privolor.lilyclub.ui.dialog

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.privolor.lilyclub.R
import com.loper7.date_time_picker.DateTimePicker
import l.BaseDialog

class BirthDayDialog(context: Context) : BaseDialog(context) {

    /**
     * Last timestamp reported by the picker. It starts at 0 and changes only through the picker's
     * change listener.
     */
    private var maxMillis: Long = 0

    private var listener: OnDateSelectListener? = null

    override fun getLayoutResId(): Int {
        return R.layout.dialog_borhday
    }

    override fun initViews() {
        window?.let {

            it.setGravity(Gravity.BOTTOM)
            it.setWindowAnimations(R.style.App_AnimBottom)
            it.decorView.setPadding(0, 0, 0, 0)

            // 宽度占满整个屏幕宽度，高度自适应
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }


        // Cancel only closes the dialog, so the listener is not called.
        findViewById<TextView>(R.id.sexcanle).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.sexsure).setOnClickListener {
            // Dismisses before notifying. When no listener has been set, the click only closes the
            // dialog.
            dismiss()
            listener?.onDateSelected(maxMillis)
        }


        findViewById<DateTimePicker>(R.id.dateTimePicker).apply {
            setDisplayType(
                intArrayOf(
                    0, 1, 2
                )
            )
            setGlobal(1)
            setThemeColor(ContextCompat.getColor(this@BirthDayDialog.context, R.color.purple_200))
        }.setOnDateTimeChangedListener { timestamp ->
            maxMillis = timestamp
        }
        findViewById<DateTimePicker>(R.id.dateTimePicker).apply {
            // Bounds are set after the change listener is attached, and the upper bound is taken
            // from maxMillis as it stands when initViews runs.
            setMaxMillisecond(maxMillis)
            // 1900-01-01 00:00 (UTC+8)
            setMinMillisecond(-2209017600000L)
            setWrapSelectorWheel(false)
        }
    }

    interface OnDateSelectListener {
        fun onDateSelected(maxMillis: Long)
    }

    fun setOnDateSelectListener(listener: OnDateSelectListener) {
        this.listener = listener
    }
 }
