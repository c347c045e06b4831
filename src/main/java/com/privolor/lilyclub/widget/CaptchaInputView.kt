/*
 * An EditText whose text is masked or shown by assigning pwdVisiable.
 */
package com.privolor.lilyclub.widget

import android.content.Context
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * 锁屏密码输入框（4 位）；pwdVisiable 为 false 时以密码点显示
 */
class CaptchaInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {

    /**
     * The initializer does not run the setter, so the initial value changes nothing about how text
     * is shown until pwdVisiable is assigned.
     */
    var pwdVisiable: Boolean = true
        set(value) {
            field = value
            transformationMethod = if (value) HideReturnsTransformationMethod.getInstance()
            else PasswordTransformationMethod.getInstance()
        }
}
