/*
 * Describes one file-selection rule: its type, allowed extensions and size.
 */
package com.privolor.lilyclub.bean

import results.TypeAnnotation

@TypeAnnotation
data class JsSelectFileBean(
        val type: String,
        val ext: List<String>,
        val size: Long
)
