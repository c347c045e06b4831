/*
 * A spinner dialog for screens to show while requests run. prepare sets its content, so call it
 * before the first show; later calls do nothing.
 */
package loading

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar

/**
 * The loading indicator of a screen: a spinner on a clear background.
 */
class LoadingDialog(context: Context) : Dialog(context) {

    private var prepared = false

    /** Sets up the spinner once, before the first show. */
    fun prepare() {
        if (prepared) return
        prepared = true
        setContentView(ProgressBar(context))
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Touches outside do not close it, but Back still cancels it, because cancelable keeps the
        // Dialog default.
        setCanceledOnTouchOutside(false)
    }

    fun dismissDialog() {
        dismiss()
    }
}
