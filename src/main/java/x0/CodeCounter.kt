/*
 * Counts down 60 seconds in one-second steps on a TextView once start() is called.
 */
package x0

import android.os.CountDownTimer
import android.widget.TextView

/**
 * The 60 s resend countdown on a "get code" text: "N s" each second, not clickable until it ends.
 */
class CodeCounter(private val textView: TextView) : CountDownTimer(60000, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        textView.isClickable = false
        // Integer division rounds down, so 59,400 ms left shows "59 s".
        textView.text = "${millisUntilFinished / 1000} s"
    }

    override fun onFinish() {
        // Restores the label and makes the view tappable again.
        textView.text = "获取验证码"
        textView.isClickable = true
    }
}
