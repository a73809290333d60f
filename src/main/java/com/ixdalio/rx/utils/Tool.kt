package com.ixdalio.rx.utils

object Tool {

    private val mobile = Regex("^1[3-9]\\d{9}$")

    /**
     * Letters, digits, Chinese characters and underscores are legal; isStringIllegal is true when
     * something else is in the text.
     */
    private val legal = Regex("^[\\w\\u4e00-\\u9fa5]*$")

    fun isMobileNumber(s: String?): Boolean = s != null && mobile.matches(s)

    fun isStringIllegal(s: String): Boolean = !legal.matches(s)

    /**
     * The text to show: a missing value (null or "null") shows as empty.
     */
    fun getStringButNum(s: String?): String = if (s == null || s == "null") "" else s

    fun getUserGender(sex: String?): String = when (sex) {
        "M" -> "男"
        "F" -> "女"
        else -> ""
    }

    /**
     * The index of a gender label in the gender choice: 0 for 男, 1 for 女.
     */
    fun getUserGenderRes(gender: String?): Int = if (gender == "女") 1 else 0

    fun isTwoStringEqual(a: String?, b: String?): Boolean = a == b
}
