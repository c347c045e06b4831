/*
 * Collects a real name and ID card number and submits them for verification. Submit trims and
 * checks both fields, then observes the view model's result. Success stores verify state 1 and
 * moves on to HomeActivity. The preview buttons swap the form and preview layouts, and exit clears
 * the session and closes the screen.
 */
package com.privolor.lilyclub.ui

import android.content.Intent
import android.view.View

import com.privolor.lilyclub.R
import com.privolor.lilyclub.base.BaseActivity2
import com.privolor.lilyclub.databinding.ActivityIdCardVerifyBinding
import com.privolor.lilyclub.mvvm.IdCardVerifyActivityViewModel

import session.UserSession
import utils.Logger
import utils.ToastUtils

class IdCardVerifyActivity :
    BaseActivity2<IdCardVerifyActivityViewModel, ActivityIdCardVerifyBinding>() {
    private val tag = IdCardVerifyActivity::class.java.simpleName

    private fun submitVerify(v: View) {
        // Surrounding whitespace is trimmed, so input made only of spaces counts as empty.
        val realName = mViewBind.etName.text.trim().toString()
        val idCard = mViewBind.etIdCard.text.trim().toString()
        if (realName.isEmpty()) {
            ToastUtils.show("姓名不可为空!")
            return
        }
        if (idCard.isEmpty()) {
            ToastUtils.show("身份证号码不可为空!")
            return
        }
        // Only a minimum length is checked; e.g. a 10-character entry is rejected, while any 11 or
        // more characters go to the server.
        if (idCard.length < 11) {
            ToastUtils.show("输入了不正确的身份证号码")
            return
        }
        showLoading()
        viewModel.idCardVerify(realName, idCard).observe(this) {
            dismissLoading()
            Logger.log(tag, it.toString())
            // The result goes through toBoolean, so only the text "true", in any case, counts as
            // success.
            if (it.toBoolean()) {
                UserSession.setVerifyState(1)
                // The screen finishes after launching HomeActivity, so back does not return to the
                // form.
                startActivity(Intent(this, HomeActivity::class.java))
                finish()
            } else {
                ToastUtils.show("实名认证失败!")
            }
        }
    }

    private fun showPreview(v: View) {
        mViewBind.layoutForm.visibility = View.GONE
        mViewBind.layoutPreview.visibility = View.VISIBLE
    }

    private fun exitVerify(v: View) {
        // Leaving verification also signs the user out.
        UserSession.clear()
        finish()
    }

    private fun hidePreview(v: View) {
        mViewBind.layoutForm.visibility = View.VISIBLE
        mViewBind.layoutPreview.visibility = View.GONE
    }

    override fun getLayoutId(): Int = R.layout.activity_id_card_verify

    override fun initData() {
    }

    override fun initListeners() {
        mViewBind.btnSubmit.setOnClickListener(this::submitVerify)
        mViewBind.btnPreview.setOnClickListener(this::showPreview)
        mViewBind.btnExit.setOnClickListener(this::exitVerify)
        mViewBind.btnClosePreview.setOnClickListener(this::hidePreview)
    }
}
