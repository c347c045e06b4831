/*
 * Immutable value holding one token string, with data-class equality and copy.
 */
package com.privolor.lilyclub.bean

data class TokenInfo(val token: String)
