/*
 * User profile fields; only birthday and havePaidOrder can be reassigned, and unlike the other
 * beans it is not Serializable.
 */
package com.privolor.lilyclub.bean

data class PersonalData(
    val cnName: String,
    val idCard: String,
    val gameLockStatus: Int,
    val sex: Int,
    var birthday: Long,
    val headImg: String,
    var havePaidOrder: Int,
    val idCardName: String,
    val nickName: String
)
