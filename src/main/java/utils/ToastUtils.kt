/*
 * Shows short toasts through the application context.
 */
package utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.core.lib_base.base.BaseApp

/**
 * Short toasts on the main thread, whichever thread asks.
 */
object ToastUtils {
    fun show(msg: String?) {
        // Off the main thread the call reposts itself to the main looper, where this check passes
        // and the toast is made; each such call creates a new Handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(BaseApp.getContext(), msg, Toast.LENGTH_SHORT).show()
        } else {
            Handler(Looper.getMainLooper()).post { show(msg) }
        }
    }
}
