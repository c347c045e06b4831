/*
 * Picks the first screen from the stored session each time the app launches, then finishes itself
 * so Back does not return to it.
 */
package com.privolor.lilyclub.ui

import android.content.Intent
import com.privolor.lilyclub.R
import com.privolor.lilyclub.base.BaseActivity2
import com.privolor.lilyclub.databinding.ActivitySplashBinding
import com.privolor.lilyclub.mvvm.SplashActivityViewModel
import session.UserSession

/**
 * The launcher: routes by the stored session and finishes. No token opens the login, a token whose
 * verify state has not passed opens the ID verification, else the home screen.
 */
class SplashActivity : BaseActivity2<SplashActivityViewModel, ActivitySplashBinding>() {

    override fun getLayoutId(): Int = R.layout.activity_splash

    override fun initData() {
        val next = when {
            UserSession.token.isNullOrEmpty() -> LoginActivity::class.java
            // ifTrainer defaults to 0, so a session that never stored it goes to ID verification.
            UserSession.ifTrainer != 1 -> IdCardVerifyActivity::class.java
            else -> HomeActivity::class.java
        }
        startActivity(Intent(this, next))
        finish()
    }
}
