/*
 * Mutable visitor-mode token holder; it defaults to an empty environment, a null token and a zero
 * id.
 */
package com.privolor.lilyclub.bean

/**
 * 游客模式
 */
class GameTokenBean {
    var environment = ""
    var token: String? = null
    var userId = 0
    var visitorFlag = false
}
