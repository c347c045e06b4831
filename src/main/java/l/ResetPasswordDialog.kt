/*
 * Collects a new password and a confirmation, and limits both fields to ASCII letters and digits.
 * Both fields are masked or revealed together. When a field loses focus while holding text that
 * fails PasswordValidator or is not 8 to 22 characters long, a tip appears under it. Each text
 * watcher copies both fields into newPassword and confirmPassword, so editing either field
 * refreshes the pair that onSubmitClick sends to the OnSubmitListener. The dialog is built on a
 * context whose font scale is forced to 1.0.
 */
package l

import android.content.Context
import android.content.res.Configuration
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.privolor.lilyclub.R
import utils.PasswordValidator
import utils.ToastUtils

/**
 * fontScaleHelper lives in the companion object, so it can be used in the superclass constructor
 * call before any instance exists.
 */
class ResetPasswordDialog(context: Context) : BaseDialog(fontScaleHelper.wrap(context)) {

    fun interface OnSubmitListener {
        fun onSubmit(newPwd: String, confirmPwd: String)
    }

    private var listener: OnSubmitListener? = null
    /**
     * One flag drives both fields, so a single eye tap reveals or masks them together.
     */
    private var passwordVisible = false
    /**
     * Both values stay null until a watcher or focus handler runs. onSubmitClick treats null and
     * empty the same through TextUtils.isEmpty.
     */
    private var newPassword: String? = null
    private var confirmPassword: String? = null

    companion object {
        private val fontScaleHelper = FontScaleHelper()
    }

    override fun getLayoutResId(): Int = R.layout.dialog_reset_password

    /**
     * Whichever focus handler ran last writes this, so it reflects only the field checked most
     * recently.
     */
    private var passwordValid = false

    override fun initViews() {
        // This runs after BaseDialog has applied the 60% by 85% screen size, and the wrap-content
        // layout here replaces that size. SOFT_INPUT_ADJUST_PAN moves the window so the focused
        // field stays above the keyboard.
        window?.setDimAmount(0.7f)
        window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        findViewById<ImageView>(R.id.iv_eye_new_password).setOnClickListener(::onEyeNewClick)
        findViewById<ImageView>(R.id.iv_eye_confirm_password).setOnClickListener(::onEyeConfirmClick)

        // 限制新密码输入框
        val allowedCharsNew = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890"
        // The custom key listener rejects keys outside the listed letters and digits. The password
        // input type keeps the keyboard in password mode.
        findViewById<EditText>(R.id.edit_new_password).keyListener =
            object : DigitsKeyListener() {
                override fun getAcceptedChars(): CharArray = allowedCharsNew.toCharArray()
                override fun getInputType(): Int =
                    android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            }

        // 限制确认密码输入框
        val allowedCharsConfirm =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890"
        findViewById<EditText>(R.id.edit_confirm_password).keyListener =
            object : DigitsKeyListener() {
                override fun getAcceptedChars(): CharArray = allowedCharsConfirm.toCharArray()
                override fun getInputType(): Int =
                    android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            }

        // Starts with both fields masked and the closed-eye icon on both toggles.
        passwordVisible = false
        updatePasswordVisibility()

        // 输入内容变化监听
        findViewById<EditText>(R.id.edit_new_password).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                // Reads both fields on every edit, so typing in one field also refreshes the other
                // field's cached value. clearInputs goes through here too, which leaves both
                // values empty.
                override fun afterTextChanged(s: Editable) {
                    newPassword = findViewById<EditText>(R.id.edit_new_password).text.toString()
                    confirmPassword = findViewById<EditText>(R.id.edit_confirm_password).text.toString()
                }
            })

        findViewById<EditText>(R.id.edit_confirm_password).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    newPassword = findViewById<EditText>(R.id.edit_new_password).text.toString()
                    confirmPassword = findViewById<EditText>(R.id.edit_confirm_password).text.toString()
                }
            })

        findViewById<EditText>(R.id.edit_new_password).setOnFocusChangeListener { v, hasFocus ->
            onNewPasswordFocusChanged(v, hasFocus)
        }

        findViewById<EditText>(R.id.edit_confirm_password).setOnFocusChangeListener { v, hasFocus ->
            onConfirmPasswordFocusChanged(v, hasFocus)
        }

        findViewById<TextView>(R.id.stv_quit).setOnClickListener(::onQuitClick)
        findViewById<TextView>(R.id.stv_back_to_verify).setOnClickListener(::onSubmitClick)
    }

    fun clearInputs() {
        findViewById<EditText>(R.id.edit_confirm_password).setText("")
        findViewById<EditText>(R.id.edit_new_password).setText("")
    }

    private fun onEyeNewClick(view: View?) {
        togglePasswordVisibility()
    }

    private fun onEyeConfirmClick(view: View?) {
        togglePasswordVisibility()
    }

    /**
     * Checks only on blur. An empty field hides the tip. Otherwise, the tip is hidden only when
     * PasswordValidator accepts the text and its length is 8 to 22. For example, the
     * seven-character "abc1234" shows the tip whatever the validator says.
     */
    private fun onNewPasswordFocusChanged(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            newPassword = findViewById<EditText>(R.id.edit_new_password).text.toString()
            if (!TextUtils.isEmpty(newPassword)) {
                passwordValid = PasswordValidator.validate(newPassword.toString())
                if (passwordValid && newPassword!!.length in 8..22) {
                    findViewById<TextView>(R.id.tv_newpasswordtips).visibility = View.INVISIBLE
                } else {
                    findViewById<TextView>(R.id.tv_newpasswordtips).visibility = View.VISIBLE
                }
            } else {
                findViewById<TextView>(R.id.tv_newpasswordtips).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Applies the same rules as onNewPasswordFocusChanged, but to the confirm field and its
     * tv_confirm_password tip. The two passwords are not compared here.
     */
    private fun onConfirmPasswordFocusChanged(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            confirmPassword = findViewById<EditText>(R.id.edit_confirm_password).text.toString()
            if (!TextUtils.isEmpty(confirmPassword)) {
                passwordValid = PasswordValidator.validate(confirmPassword.toString())
                if (passwordValid && confirmPassword!!.length in 8..22) {
                    findViewById<TextView>(R.id.tv_confirm_password).visibility = View.INVISIBLE
                } else {
                    findViewById<TextView>(R.id.tv_confirm_password).visibility = View.VISIBLE
                }
            } else {
                findViewById<TextView>(R.id.tv_confirm_password).visibility = View.INVISIBLE
            }
        }
    }

    private fun onQuitClick(view: View?) {
        dismiss()
    }

    /**
     * Only emptiness is checked here. The listener gets both strings exactly as typed, and nothing
     * happens if no listener is set.
     */
    private fun onSubmitClick(view: View?) {
        if (!TextUtils.isEmpty(newPassword) && !TextUtils.isEmpty(confirmPassword)) {
            listener?.onSubmit(newPassword.toString(), confirmPassword.toString())
        }else{
            ToastUtils.show("参数不能为空")
        }
    }

    /**
     * HideReturnsTransformationMethod shows plain text. Both fields and both eye icons always
     * share the same state.
     */
    private fun updatePasswordVisibility() {
        val method = if (passwordVisible) {
            HideReturnsTransformationMethod.getInstance()
        } else {
            PasswordTransformationMethod.getInstance()
        }
        findViewById<EditText>(R.id.edit_new_password).transformationMethod = method
        findViewById<EditText>(R.id.edit_confirm_password).transformationMethod = method

        // 设置图标状态
        val iconRes = if (passwordVisible) R.drawable.icon_eye_open else R.drawable.icon_eye_close
        findViewById<ImageView>(R.id.iv_eye_new_password).setImageResource(iconRes)
        findViewById<ImageView>(R.id.iv_eye_confirm_password).setImageResource(iconRes)
    }

    /**
     * Puts each cursor back at the end of its text after the masking changes.
     */
    private fun togglePasswordVisibility() {
        passwordVisible = !passwordVisible
        updatePasswordVisibility()

        // 光标移动到末尾
        findViewById<EditText>(R.id.edit_new_password).setSelection(
            findViewById<EditText>(R.id.edit_new_password).text.length
        )
        findViewById<EditText>(R.id.edit_confirm_password).setSelection(
            findViewById<EditText>(R.id.edit_confirm_password).text.length
        )
    }

    fun setOnSubmitListener(listener: OnSubmitListener) {
        this.listener = listener
    }

    /**
     * Example: at a system font scale of 1.3, wrap returns a configuration context at 1.0, so sp
     * text sizes render at the default scale. At exactly 1.0, the original context is returned as
     * is.
     */
    private class FontScaleHelper {
        fun wrap(context: Context): Context = normalizeFontScale(context)

        private fun normalizeFontScale(context: Context): Context {
            val currentScale = context.resources.configuration.fontScale
            if (currentScale == 1.0f) return context
            val updatedConfig = Configuration(context.resources.configuration)
            updatedConfig.fontScale = 1.0f
            return context.createConfigurationContext(updatedConfig)
        }
    }
}
