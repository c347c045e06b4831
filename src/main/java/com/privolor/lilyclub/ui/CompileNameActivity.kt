/*
 * Lets the signed-in user change their nickname. initView pre-fills the edit box from UserSession
 * and installs the shared input filter. The confirm button trims the text, rejects an empty name
 * with a toast, and asks the view model to save it. When the returned LiveData emits, onNameSaved
 * shows the message, writes the name kept in the nickName field back into UserSession and closes
 * the screen. The back icon simply closes it.
 */
package com.privolor.lilyclub.ui

import android.view.View
import android.view.View.OnClickListener
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.privolor.lilyclub.R
import com.privolor.lilyclub.base.BaseActivity2
import com.privolor.lilyclub.databinding.ActivityCompileNameBinding
import com.privolor.lilyclub.mvvm.CompileNameViewModel
import session.UserSession
import utils.Logger
import utils.PasswordValidator
import utils.ToastUtils

/**
 *  编辑昵称
 */
class CompileNameActivity : BaseActivity2<CompileNameViewModel, ActivityCompileNameBinding>(),
    OnClickListener {

    /**
     * Keeps the last submitted name so onNameSaved can copy it into UserSession; it is set before
     * the save request, so the callback sees it non-null.
     */
    private var nickName: String? = null
    private var userId = 0

    override fun initView() {
        // The `!!` throws if the session holds no user id, so this screen expects a logged-in
        // user.
        userId = UserSession.userId!!
        findViewById<ImageView>(R.id.complinenameback).setOnClickListener(this)
        findViewById<Button>(R.id.btn_sure).setOnClickListener(this)
        val enNickName = UserSession.nickName
        if (PasswordValidator.isNotEmpty(enNickName)) {
            findViewById<EditText>(R.id.complie_edit).setText(enNickName)
        }
        PasswordValidator.setupInputFilter(findViewById<EditText>(R.id.complie_edit))
    }

    override fun initData() {

    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.complinenameback -> finish()
            R.id.btn_sure -> {
                val editText = findViewById<EditText>(R.id.complie_edit)
                // Drops leading and trailing characters up to and including space, so input of
                // only spaces counts as empty.
                val name: String = editText.getText().toString().trim { it <= ' ' }
                nickName = name
                if (PasswordValidator.isEmpty(name)) {
                    ToastUtils.show("请输入您的昵称")
                    return
                }
                // The save result arrives through the returned LiveData, observed with this
                // activity as lifecycle owner.
                viewModel.updateNickInformation(userId.toString(), name).observe(
                    this
                ) { message -> onNameSaved(this, message) }
            }
        }
    }

    private fun onNameSaved(activity: CompileNameActivity, message: String?) {
        activity.dismissLoading()
        Logger.d(activity.logTag, message.toString())
        ToastUtils.show(message.toString())
        // The session is updated with the submitted name whatever message the server sent back.
        UserSession.nickName = activity.nickName!!
        activity.finish()
    }

    private val logTag: String = CompileNameActivity::class.java.simpleName
}
