/*
 * Shows a full-width bottom sheet with two share targets and an exit icon. Each one sends its
 * click to the caller's single View.OnClickListener, which can tell them apart by view id. The
 * dialog has no dismiss logic of its own, so closing it is up to the listener.
 */
package l

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import com.privolor.lilyclub.R

class ShareDialog(
    private val activity: Activity,
    private val clickListener: View.OnClickListener,
     theme:Int = R.style.BottomDialogStyle
) : Dialog(activity,theme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_share)

        window?.apply {
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(R.style.BottomDialogAnimation)
            // Removing the decor padding lets the MATCH_PARENT sheet reach both screen edges.
            decorView.setPadding(0, 0, 0, 0)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }

        findViewById<LinearLayout>(R.id.ly_wx).setOnClickListener(clickListener)

        findViewById<LinearLayout>(R.id.ly_fm).setOnClickListener(clickListener)

        findViewById<ImageView>(R.id.img_exit).setOnClickListener(clickListener)

    }
}
