package com.privolor.lilyclub.bean

import results.TypeAnnotation

/**
 * 头像信息
 */
@TypeAnnotation
data class AvatarData(val url:String, val path:String)
