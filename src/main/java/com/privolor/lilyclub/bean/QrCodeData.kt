/*
 * Pairs an image string with a url; not Serializable.
 */
package com.privolor.lilyclub.bean

data class QrCodeData(val image: String, val url: String)
