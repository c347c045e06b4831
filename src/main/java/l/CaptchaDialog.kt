/*
 * Asks for a code in a CaptchaInputView and keeps the latest text in the code field after every
 * edit. When the confirm button is pressed, that text goes to the registered OnCaptchaListener.
 * Without a listener, a valid submit has no effect. The dialog does not close after a valid
 * submit, so the caller dismisses it or calls clearInput.
 */
package l

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.privolor.lilyclub.R
import com.privolor.lilyclub.widget.CaptchaInputView
import com.privolor.lilyclub.widget.StrokeTextView
import utils.ToastUtils

class CaptchaDialog(context: Context) : BaseDialog(context) {

    fun interface OnCaptchaListener {
        fun onCaptchaEntered(code: String)
    }

    private var listener: OnCaptchaListener? = null
    /**
     * This is null until the first edit. After that it always holds the field's full current text,
     * not just the changed part.
     */
    private var code: String? = null

    override fun getLayoutResId(): Int = R.layout.dialog_captcha

    override fun initViews() {
        findViewById<CaptchaInputView>(R.id.captcha_input_view).pwdVisiable = false
        findViewById<CaptchaInputView>(R.id.captcha_input_view).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Re-reads the whole field on each change. Once it holds four or more characters, the
            // soft keyboard is hidden, and longer input is left as typed.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                code = findViewById<CaptchaInputView>(R.id.captcha_input_view).text.toString()
                if (code!!.length >= 4) {
                    if (context != null) {
                        val imm =
                            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(
                            findViewById<CaptchaInputView>(R.id.captcha_input_view).windowToken,
                            0
                        )
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        findViewById<StrokeTextView>(R.id.stv_quit).setOnClickListener(::onQuitClick)
        findViewById<StrokeTextView>(R.id.stv_back_to_verify).setOnClickListener(::onCodeSubmitClick)
    }

    fun clearInput() {
        findViewById<CaptchaInputView>(R.id.captcha_input_view).setText("")
    }

    fun setOnCaptchaListener(listener: OnCaptchaListener) {
        this.listener = listener
    }

    /**
     * Closes the dialog first and then empties the field, so a reopened dialog starts blank.
     */
    private fun onQuitClick(view: View?) {
        dismiss()
        // 清空输入框内容
        clearInput()
    }

    /**
     * Only exactly four characters pass. For example, "1234" reaches the listener, while "" or
     * "12345" shows a toast and the listener is not called.
     */
    private fun onCodeSubmitClick(view: View?) {
        if (!TextUtils.isEmpty(code) && code!!.length == 4) {
            listener?.onCaptchaEntered(code!!)
        }else{
            ToastUtils.show("请输入密码")
        }
    }
}
