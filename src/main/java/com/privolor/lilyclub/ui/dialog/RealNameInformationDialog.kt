/*
 * Dialog that shows the session user's real name and ID number, read from UserSession when the
 * view is set up, and closes on the button.
 */
package com.privolor.lilyclub.ui.dialog

import com.privolor.lilyclub.databinding.DialogRealBinding
import com.core.lib_base.base.dialog.BaseVbDialog
import session.UserSession

class RealNameInformationDialog : BaseVbDialog<DialogRealBinding>() {

    override fun initView() {

        getBinding().tvRealName.text = UserSession.getRealName()
        getBinding().tvIdNumber.text = UserSession.getIdNumber()

        getBinding().btnClose.setOnClickListener {
            dismiss()
        }
    }

}
