/*
 * Holds the signed-in account and its course and message counts. UserInfoModel is the part that
 * UserManager stores as JSON and reads back, and its defaults give an empty account when nothing
 * is stored.
 */
package com.ixdalio.rx.network.user

class UserModel {

    /**
     * UserManager stores and parses only this part; count is not kept with it.
     */
    var userInfo: UserInfoModel? = null

    /** The user's courses and unread messages. */
    var count: Count? = null

    data class Count(val course: Int = 0, val message: Int = 0)

    /**
     * The signed-in account. isGatherFace: 0 when no face is on file yet, 1 when it is.
     */
    data class UserInfoModel(
        var id: String = "",
        var loginName: String? = null,
        var nickName: String? = null,
        var realName: String = "",
        var idCard: String = "",
        var mobile: String? = null,
        var avatarUrl: String? = null,
        var sex: String? = null,
        var signature: String? = null,
        var isGatherFace: Int = 0,
        var isNeedUpdate: Boolean = false,
        var isUpdateTitle: Boolean = false,
        var isInternal: Boolean = false,
        var jobTypeStr: String? = null,
        var activePlatform: String? = null,
        var platforms: List<PlatformIdsModel>? = null,
        var accountList: List<AccountList>? = null
    )

    /**
     * Either field may be null, and UserManager.getPlatform hands the stored list back as it is.
     */
    data class PlatformIdsModel(val platformId: String? = null, val platformName: String? = null)

    data class AccountList(val id: String = "", val login_name: String = "", val avatar_url: String? = null)
}
