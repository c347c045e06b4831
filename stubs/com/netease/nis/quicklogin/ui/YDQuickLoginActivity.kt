// Stand-in for the quick-login service's one-tap sign-in screen; the sign-in service is not rebuilt.
package com.netease.nis.quicklogin.ui

import android.app.Activity

class YDQuickLoginActivity : Activity()
