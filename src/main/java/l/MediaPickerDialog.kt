/*
 * Shows a full-width bottom sheet with four options: take photo, take video, pick from album, and
 * cancel. Every option sends its click to the one View.OnClickListener passed in by the caller,
 * which can tell the options apart by view id. The dialog never dismisses itself, so the listener
 * decides when it closes.
 */
package l

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.privolor.lilyclub.R

class MediaPickerDialog(
    private val activity: Activity,
    private val clickListener: View.OnClickListener,
    theme:Int = R.style.BottomDialogStyle
) : Dialog(activity,theme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_media_picker)

        window?.apply {
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(R.style.BottomDialogAnimation)
            // Removing the decor padding lets the MATCH_PARENT layout reach both screen edges.
            decorView.setPadding(0, 0, 0, 0)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }

        findViewById<TextView>(R.id.tv_take_photo).setOnClickListener(clickListener)
        findViewById<TextView>(R.id.tv_from_album).setOnClickListener(clickListener)

        findViewById<TextView>(R.id.tv_cancle).setOnClickListener(clickListener)

        findViewById<TextView>(R.id.tv_take_video).setOnClickListener(clickListener)

    }

    /**
     * This needs onCreate to have set the content first, because the views are looked up by id.
     * The view_line divider is hidden or shown together with the take-photo option.
     */
    fun setTakePhotoVisible(visible: Boolean) {
        if (visible) {
            findViewById<TextView>(R.id.tv_take_photo).visibility = View.VISIBLE
            findViewById<View>(R.id.view_line).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tv_take_photo).visibility = View.GONE
            findViewById<View>(R.id.view_line).visibility = View.GONE
        }
    }
}
