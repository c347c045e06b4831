/*
 * Upload request made of a list of file rules, an app name and an optional max.
 */
package com.privolor.lilyclub.bean

import results.TypeAnnotation

@TypeAnnotation
data class JsUpload(val rules: List<JsSelectFileBean>, val app: String, val max: Int?)
