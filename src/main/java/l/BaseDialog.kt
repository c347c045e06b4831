/*
 * Gives its subclasses one shared setup: onCreate loads the subclass layout, sizes the window to a
 * fixed share of the screen, and then calls initViews. Each subclass only supplies a layout id and
 * its view wiring.
 */
package l

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.app.Dialog
import android.view.Gravity
import android.view.WindowManager
import com.privolor.lilyclub.R

abstract class BaseDialog(context: Context) : Dialog(context, R.style.dialog_common) {
    private var dialogWidth: Int = 0
    private var dialogHeight: Int = 0

    protected abstract fun getLayoutResId(): Int
    protected abstract fun initViews()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        // This runs before initViews, so a subclass that calls window.setLayout in initViews
        // replaces this size. ResetPasswordDialog does this.
        applyWindowSize()
        initViews()
    }

    /**
     * Example: a 1080x2400 display gives a 648x2040 window, centered. If the dialog has no window,
     * nothing is changed.
     */
    private fun applyWindowSize() {
        val window = window ?: return
        val metrics: DisplayMetrics = context.resources.displayMetrics
        val screenWidth = metrics.widthPixels
        val screenHeight = metrics.heightPixels
        dialogWidth = (screenWidth * 0.60f).toInt()
        dialogHeight = (screenHeight * 0.85f).toInt()
        window.setLayout(dialogWidth, dialogHeight)
        val params: WindowManager.LayoutParams = window.attributes
        params.width = dialogWidth
        params.height = dialogHeight
        params.gravity = Gravity.CENTER
        window.attributes = params
    }
}
