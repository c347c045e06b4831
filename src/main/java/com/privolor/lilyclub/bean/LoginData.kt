package com.privolor.lilyclub.bean

import results.TypeAnnotation

/**
 * 登录数据
 */
@TypeAnnotation
data class LoginData(val name:String,
                     val phone:String,
                     val token:String,
                     val userId:Int,
                     val isPassVerify:Int
                     )
