/*
 * Offers two buttons. Cancel just closes the dialog. The settings button closes it and opens the
 * system details page for this app.
 */
package l

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import com.privolor.lilyclub.R
import com.privolor.lilyclub.widget.StrokeTextView

class PermissionSettingDialog(context: Activity) : BaseDialog(context) {
    private val activity = context

    override fun getLayoutResId(): Int {
        return R.layout.dialog_permission_setting
    }

    /**
     * Builds a package: URI from the app's own package name. FLAG_ACTIVITY_NEW_TASK lets the start
     * succeed even when the dialog's context is not itself an Activity.
     */
    private fun openAppSettings(view: View) {
        dismiss()
        //direct the user to the settings page
        val intent: Intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
            Uri.fromParts(
                "package",
                context.packageName,
                null
            )
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    override fun initViews() {
        findViewById<StrokeTextView>(R.id.stv_cancel).setOnClickListener { onCancelClick(it) }
        findViewById<StrokeTextView>(R.id.stv_to_setting).setOnClickListener { openAppSettings(it) }
    }

    private fun onCancelClick(view: View) {
        dismiss()
    }
}
