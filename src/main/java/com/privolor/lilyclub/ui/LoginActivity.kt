/*
 * Runs the phone login screen, which offers two modes, SMS code and password, chosen by the
 * codeLogin flag and toggled by the tab views. initView builds the agreement link text and loads
 * the picture captcha, and initListeners wires the buttons and input watchers, then restores the
 * phone kept in UserSession. Both login paths check the phone pattern, their own field and the
 * agreed flag before calling viewModel.login and observing its result. handleLoginData writes that
 * result into UserSession, opens HomeActivity and closes this screen. Asking for an SMS code needs
 * the captcha text and starts a 60 second countdown that locks the send button.
 */
package com.privolor.lilyclub.ui

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CompoundButton
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import api.ServerConfig
import com.privolor.lilyclub.R
import com.privolor.lilyclub.base.BaseActivity2
import com.privolor.lilyclub.bean.LoginData
import com.privolor.lilyclub.databinding.ActivityLoginBinding
import com.privolor.lilyclub.mvvm.LoginActivityViewModel
import me.jessyan.autosize.internal.CustomAdapt
import session.UserSession
import utils.Logger
import utils.PasswordValidator
import utils.ToastUtils
import image.ImageLoader

/**
 * CustomAdapt lets the autosize library read this screen's own design size from getSizeInDp and
 * isBaseOnWidth.
 */
class LoginActivity : BaseActivity2<LoginActivityViewModel, ActivityLoginBinding>(), CustomAdapt {

    private val tag = LoginActivity::class.java.simpleName

    /**
     * 密码登录和验证码登录切换
     */
    private var codeLogin = true

    /**
     * 是否同意用户协议
     */
    private var agreed = false

    /**
     * Built on first use, so the first successful code request creates it; it counts 60000 ms in
     * 1000 ms steps and edits tvGetCode, which is why onDestroy cancels it.
     */
    private val verifyTimer: CountDownTimer by lazy {
        object : CountDownTimer(60000, 1000) {
            override fun onFinish() {
                verifyTimer.cancel()

                // Restores the button label and turns back on the clicks that onVerifyCodeSent
                // turned off.
                binding.tvGetCode.text = "获取验证码"
                binding.tvGetCode.isClickable = true
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division shows whole seconds left, e.g. 59400 ms gives "59 s".
                binding.tvGetCode.text = "${millisUntilFinished / 1000} s"
            }
        }
    }

    /**
     * With isBaseOnWidth true, the screen width is treated as 812 design units when the layout is
     * scaled.
     */
    override fun getSizeInDp(): Float = 812f

    override fun isBaseOnWidth(): Boolean = true

    override fun initView() {
        setupAgreement()

        binding.tvCodeLogin.setOnClickListener { switchToCodeLogin() }
        binding.tvForgetPassword.setOnClickListener { onForgetPasswordClick(it) }
        binding.tvPasswordLogin.setOnClickListener { switchToPasswordLogin() }

        // The captcha image comes from the captcha path under ServerConfig.apiBaseUrl; the image
        // and the refresh text share one listener that loads it again.
        ImageLoader.load(binding.ivCaptcha, "${ServerConfig.apiBaseUrl}/api/usercenter/common/app/captcha")
        View.OnClickListener { onRefreshCaptchaClick(it) }.apply {
            binding.ivCaptcha.setOnClickListener(this)
            binding.tvRefreshCaptcha.setOnClickListener(this)
        }
    }

    override fun initListeners() {

        binding.btnLogin.setOnClickListener { onLoginModeClick(it) }

        // Switching the input type shows the password as plain text or masks it, keeping the same
        // text class.
        binding.cbShowPassword.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                binding.etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                binding.etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
        }

        binding.tvGetCode.setOnClickListener { onSendVerifyCodeClick(it) }

        binding.cbAgree.setOnCheckedChangeListener { buttonView, isChecked -> onAgreeChanged(buttonView, isChecked) }

        binding.etPhone.setNextFocusDownId(R.id.et_password)
        // When the phone field reaches exactly 11 characters, the number is kept in UserSession
        // and focus jumps to the password; deleting back below 11 does not clear the kept number.
        binding.etPhone.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.length == 11) {
                        UserSession.phone = s.toString()
                        binding.etPhone.clearFocus()
                        binding.etPassword.requestFocus()
                    }
                }
            }

        })

        binding.etCodePhone.setNextFocusDownId(R.id.et_verify_code)
        // Same as the password-mode watcher, but focus moves to the captcha field, since the
        // captcha must be filled before a code can be sent.
        binding.etCodePhone.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.length == 11) {
                        UserSession.phone = s.toString()
                        binding.etCodePhone.clearFocus()
                        binding.etCaptcha.requestFocus()
                    }
                }
            }

        })

        // Runs after the watchers are attached, so setting a kept 11 digit number here also fires
        // a watcher and moves focus; with codeLogin still true at start, the code-mode field is
        // the one filled.
        restoreSavedPhone()
    }

    private fun onRefreshCaptchaClick(view: View) {
        ImageLoader.load(binding.ivCaptcha, "${ServerConfig.apiBaseUrl}/api/usercenter/common/app/captcha")
    }

    /**
     * The flag mirrors the checkbox and is read by both login paths before any request is made.
     */
    private  fun onAgreeChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        agreed = isChecked
    }

    private fun onLoginModeClick(view: View) {
        if (codeLogin) {
            loginWithCode()
        } else {
            loginWithPassword()
        }
    }

    private fun onSendVerifyCodeClick(view: View) {
        val phone = binding.etCodePhone.text.toString().trim()
        val cap = binding.etCaptcha.text.toString().trim()
        // The pattern needs 11 digits: a 1, then one of 3 to 9, then nine more; "13812345678"
        // passes, "12812345678" fails at the second digit.
        if (!phone.matches(Regex("[1][3456789]\\d{9}"))) {
            ToastUtils.show("手机格式不正确!")
            return
        }

        if (cap.isEmpty()) {
            ToastUtils.show("图形验证码为空!")
            return
        }
        // The loading view stays up until onVerifyCodeSent runs from the observer.
        showLoading()
        viewModel.getVerifyCode(phone, cap)
            .observe(this, Observer { onVerifyCodeSent(it) })
    }

    /**
     * The returned text is only logged; what matters is that the send button is locked and the
     * countdown begins.
     */
    private fun onVerifyCodeSent(data: String) {
        dismissLoading()

        Logger.log("getVerifyCode", data)

        // Clicks stay off until the countdown's onFinish turns them on, so a new code cannot be
        // asked for within 60 seconds.
        binding.tvGetCode.isClickable = false
        verifyTimer.start()
    }

    private fun onCodeLoginResult(data: LoginData) {
        dismissLoading()
        Logger.log(tag, data.toString())
        handleLoginData(data)
    }

    /**
     * psd is the trimmed text captured when the request was sent, not the field's current text.
     */
    private fun onPasswordLoginResult(psd: String, data: LoginData) {
        dismissLoading()
        Logger.log(tag, data.toString())
        if (binding.cbRememberPassword.isChecked) {
            UserSession.savePassword(psd)
        }
        handleLoginData(data)
    }

    private fun handleLoginData(data: LoginData) {
        UserSession.apply {
            token = data.token
            name = data.name
            phone = data.phone
            userId = data.userId
            ifTrainer = data.isPassVerify
            // Only in password mode with remember checked is the field's trimmed password stored.
            if (!codeLogin && binding.cbRememberPassword.isChecked) {
                savePassword(binding.etPassword.text.toString().trim())
            }
        }

        // finish removes the login screen, so Back from HomeActivity does not return here.
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    private fun loginWithCode() {
        val phone = binding.etCodePhone.text.toString().trim()
        val code = binding.etVerifyCode.text.toString().trim()
        if (!phone.matches(Regex("[1][3456789]\\d{9}"))) {
            ToastUtils.show("手机格式不正确!")
            return
        }

        if (code.isEmpty()) {
            ToastUtils.show("验证码不可为空!")
            return
        }

        // The agreement is checked last, so format errors are shown first.
        if (!agreed) {
            ToastUtils.show("请阅读并同意相关协议")
            return
        }

        showLoading()
        // Code login passes an empty password and type "2"; password login below passes an empty
        // code and type "1".
        viewModel.login(phone, "", code, "2")
            .observe(this, Observer { onCodeLoginResult(it) })

    }

    private fun loginWithPassword() {
        val phone = binding.etPhone.text.toString().trim()
        val psd = binding.etPassword.text.toString().trim()
        if (!phone.matches(Regex("[1][3456789]\\d{9}"))) {
            ToastUtils.show("手机格式不正确!")
            return
        }

        if (psd.isEmpty()) {
            ToastUtils.show("密码不可为空!")
            return
        }

        // Both the validator and the length must pass: a 7 or 23 character password opens the rule
        // dialog whatever isValid says.
        if (!PasswordValidator.isValid(psd) || psd.length !in 8..22) {
            showPasswordRule()
            return
        }

        if (!agreed) {
            ToastUtils.show("请阅读并同意相关协议")
            return
        }

        showLoading()
        viewModel.login(phone, psd, "", "1")
            .observe(this, Observer { onPasswordLoginResult(psd, it) })
    }

    private fun setupAgreement() {
        val agreement =
            SpannableStringBuilder("已阅读并同意《用户服务协议》《隐私协议》")

        // Spans are placed by counting characters: from the first 《, 8 characters cover 《用户服务协议》,
        // and from the last 《, 6 cover 《隐私协议》, so changing the wording means changing these
        // lengths.
        val startA = agreement.indexOf("《")
        agreement.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@LoginActivity, PrivacyActivity::class.java).apply {
                    putExtra("webTitle", "用户注册协议")
                }
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.apply {
                    // Links are drawn blue with no underline.
                    color = Color.parseColor("#0073FF")
                    isUnderlineText = false
                }
            }

        }, startA, startA + 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val startB = agreement.lastIndexOf("《")
        agreement.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@LoginActivity, PrivacyActivity::class.java).apply {
                    putExtra("webTitle", "用户隐私协议")
                }
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.apply {
                    color = Color.parseColor("#0073FF")
                    isUnderlineText = false
                }
            }

        }, startB, startB + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)


        binding.tvAgreement.apply {
            // LinkMovementMethod is what lets the ClickableSpans receive taps; the transparent
            // highlight hides the tap flash.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = ContextCompat.getColor(
                this@LoginActivity,
                R.color.transparent
            )
            text = agreement
        }
    }

    private fun showPasswordRule() {
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage("请输入 8-22 位同时包含数字和字母的密码组合")
            .setPositiveButton("确定") { dialog, which -> }
            .show()
    }

    /**
     * Needs a valid phone in the password-mode field, which is handed on as the phone extra.
     */
    private fun onForgetPasswordClick(view: View) {
        val phone = binding.etPhone.text.toString().trim()
        if (phone.isEmpty()) {
            ToastUtils.show("请先输入手机号!")
            return
        }
        if (!phone.matches(Regex("[1][3456789]\\d{9}"))) {
            ToastUtils.show("手机格式不正确!")
            return
        }
        Intent(this, ForgetPwdActivity::class.java).apply {
            putExtra("phone", phone)
            startActivity(this)
        }
        // Only the flag changes here; the visible layouts stay as they were.
        codeLogin = false
    }

    /**
     * 切换为验证码登陆
     */
    private fun switchToCodeLogin() {
        binding.layoutCodeLogin.visibility = View.VISIBLE
        binding.layoutPasswordLogin.visibility = View.GONE
        binding.viewCodeLoginIndicator.visibility = View.VISIBLE
        binding.viewPasswordLoginIndicator.visibility = View.GONE
        codeLogin = true

        // Refills the now visible phone field from UserSession, since the two modes use separate
        // phone fields.
        restoreSavedPhone()
    }

    /**
     * 切换为密码登陆
     */
    private fun switchToPasswordLogin() {
        binding.layoutCodeLogin.visibility = View.GONE
        binding.layoutPasswordLogin.visibility = View.VISIBLE
        binding.viewCodeLoginIndicator.visibility = View.GONE
        binding.viewPasswordLoginIndicator.visibility = View.VISIBLE
        codeLogin = false

        restoreSavedPhone()
    }

    /**
     * Does nothing when no phone has been kept; otherwise the current mode picks which field gets
     * it.
     */
    private fun restoreSavedPhone() {
        val phone = UserSession.phone
        if (phone != null) {
            if (isCodeLogin()) {
                binding.etCodePhone.setText(phone)
            } else {
                binding.etPhone.setText(phone)
            }
        }
    }

    override fun onDestroy() {
        // The countdown touches this screen's views, so it ends with the screen.
        verifyTimer.cancel()
        super.onDestroy()
    }

    /**
     * Gives other code the same lazy timer, creating it if it has not been made yet.
     */
    fun getVerifyCountDownTimer(): CountDownTimer {
        return verifyTimer
    }

    fun isCodeLogin(): Boolean {
        return codeLogin
    }
}
