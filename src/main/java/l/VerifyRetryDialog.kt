/*
 * Offers two buttons. Quit only closes the dialog. Retry closes it and then calls the
 * OnRetryListener, if one is set.
 */
package l

import android.content.Context
import android.view.View
import com.privolor.lilyclub.R
import com.privolor.lilyclub.widget.StrokeTextView

class VerifyRetryDialog(context: Context) : BaseDialog(context) {

    fun interface OnRetryListener {
        fun onRetry()
    }

    private var listener: OnRetryListener? = null

    override fun getLayoutResId(): Int = R.layout.dialog_verify_retry

    override fun initViews() {
        findViewById<StrokeTextView>(R.id.stv_quit).setOnClickListener(::onQuitClick)
        findViewById<StrokeTextView>(R.id.stv_back_to_verify).setOnClickListener(::onRetryClick)
    }

    fun setOnRetryListener(listener: OnRetryListener) {
        this.listener = listener
    }

    private fun onQuitClick(view: View?) {
        dismiss()
    }

    /**
     * Dismisses before the callback, so the listener runs with this dialog already closing.
     */
    private fun onRetryClick(view: View?) {
        dismiss()
        listener?.onRetry()
    }
}
