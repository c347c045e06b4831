/*
 * Resets a forgotten password for a phone number. initData reads the phone from the intent and
 * shows a masked form of it. initView wires the code, back and submit buttons, plus two text
 * watchers that show a rule hint whenever non-empty input breaks the 8 to 22 character
 * letter-and-digit rule. The code button creates a CodeCounter on first use, requests a
 * verification code, and starts the counter when the response emits. Submit checks the code, both
 * passwords and their match in that order, then calls the view model and closes with a success
 * toast when the result emits.
 */
package com.privolor.lilyclub.ui

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.privolor.lilyclub.R
import com.privolor.lilyclub.base.BaseActivity2
import com.privolor.lilyclub.databinding.ActivityForgetPwdBinding
import com.privolor.lilyclub.mvvm.ForgetPwdActivityViewModel
import me.jessyan.autosize.internal.CustomAdapt
import utils.AppUtils
import x0.CodeCounter
import utils.Logger
import utils.PasswordValidator
import utils.ToastUtils

/**
 * 忘记密码
 */
class ForgetPwdActivity : BaseActivity2<ForgetPwdActivityViewModel, ActivityForgetPwdBinding>(), CustomAdapt {
    private var codeCounter: CodeCounter? = null
    private var phone: String = ""
    private var encryptedPhone : String = ""
    override fun initData() {
        // A missing extra becomes the text "null" rather than null, because toString is called on
        // the nullable result; that text is then masked and sent in requests.
        phone = intent.getStringExtra("phone").toString()
        encryptedPhone = AppUtils.phoneEncrypt(phone);
        viewBinding.tvPhone.setText(encryptedPhone)
    }

    override fun initView() {
        viewBinding.tvCode.setOnClickListener { view -> sendCode(this, view) }
        viewBinding.btnBack.setOnClickListener { view -> onBackClick(this, view) }
        viewBinding.btnSubmit.setOnClickListener { view -> onSubmitClick(this, view) }

        viewBinding.etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val text = s.toString().trim()
                val hintText = viewBinding.tvPasswordHint

                // The hint is hidden for empty input or input that passes containsLetterAndDigit
                // with a trimmed length of 8 to 22. For example, "a1b2c3" (6 chars) shows it and
                // "abc12345" (8 chars) hides it.
                hintText.setVisibility(
                    if (text.isEmpty() || (PasswordValidator.containsLetterAndDigit(text) && text.length >= 8 && text.length < 23)
                        ) View.INVISIBLE else View.VISIBLE
                )
            }
        })

        // Applies the same rule to the confirmation field on its own; whether the two fields match
        // is only checked on submit.
        viewBinding.etConfirmPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val text = s.toString().trim()
                val hintText = viewBinding.tvConfirmPasswordHint
                hintText.setVisibility(
                    if (text.isEmpty() || (PasswordValidator.containsLetterAndDigit(text) && text.length >= 8 && text.length < 23)
                        ) View.INVISIBLE else View.VISIBLE
                )
            }
        })
    }

    private fun onBackClick(activity: ForgetPwdActivity, view: View) {
        activity.finish()
    }

    private fun onSubmitClick(activity: ForgetPwdActivity, view: View) {
        activity.resetPassword()
    }

    private fun resetPassword() {
        val code = viewBinding.etCode.getText().toString().trim()
        val pwd1 = viewBinding.etPassword.getText().toString().trim()
        val pwd2 = viewBinding.etConfirmPassword.getText().toString().trim()



        // Checks stop at the first failure, so the user sees one problem at a time: code, then
        // first password, then second, then whether they match.
        if (code.length == 0) {
            ToastUtils.show("验证码不可为空!");
            return;
        }

        // Uses the same 8 to 22 bound as the watchers. On failure the hint is forced visible,
        // because the watcher may not have fired yet, and the rule dialog is shown without sending
        // a request.
        if (!PasswordValidator.containsLetterAndDigit(pwd1) || pwd1.length < 8 || pwd1.length >= 23){
            viewBinding.tvPasswordHint.setVisibility(android.view.View.VISIBLE)
            showPasswordRuleDialog()
            return;
        }

        if (!PasswordValidator.containsLetterAndDigit(pwd2) || pwd2.length < 8 || pwd2.length >= 23 ) {
            viewBinding.tvConfirmPasswordHint.setVisibility(android.view.View.VISIBLE)
            showPasswordRuleDialog()
            return;
        }
        // Both values were trimmed above, so "abc12345 " and "abc12345" count as equal.
        if (pwd1 != pwd2) {
            ToastUtils.show("两次输入的密码不一致!");
            return;
        }

        // The loading indicator stays up until onResetSuccess dismisses it.
        showLoading()
        viewModel.forgetPwd(phone, code, pwd1, pwd2).observe(
            this
        ) { s -> onResetSuccess(this, s) }
    }

    private fun onResetSuccess(activity: ForgetPwdActivity, result: String?) {
        activity.dismissLoading()
        Logger.i(activity.logTag, result.toString())
        ToastUtils.show("密码修改成功!")
        activity.finish()
    }


    private fun sendCode(activity: ForgetPwdActivity, view: View) {
        // Created once and reused on later taps; it is bound to the same tvCode view that triggers
        // the request.
        if (activity.codeCounter == null) {
            activity.codeCounter = CodeCounter(activity.viewBinding.tvCode)
        }
        activity.showLoading()
        activity.viewModel.getCode(activity.phone).observe(
            activity
        ) { response ->
            onCodeSent(activity, response)
        }
    }

    private fun onCodeSent(activity: ForgetPwdActivity, response: String?) {
        // The countdown starts only after the request emits, whatever the response text is.
        activity.codeCounter?.start()
        activity.dismissLoading()
        Logger.i(activity.logTag, response.toString())
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_forget_pwd
    }

    /**
     * With CustomAdapt, layouts are scaled so that the screen width equals the 812 dp returned
     * below.
     */
    override fun isBaseOnWidth(): Boolean {
        return true
    }

    override fun getSizeInDp(): Float {
        return 812f
    }

    private fun showPasswordRuleDialog() {
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage("请输入 8-22 位同时包含数字和字母的密码组合")
            .setPositiveButton("确定", null)
            .show()
    }

    private val logTag: String = ForgetPwdActivity::class.java.simpleName
}
