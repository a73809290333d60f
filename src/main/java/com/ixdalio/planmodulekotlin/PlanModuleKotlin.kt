package com.ixdalio.planmodulekotlin

import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.utils.UserManager

/**
 * The plan module's view of the app: the signed-in user.
 */
class PlanModuleKotlin {
    val loginName: String?
        get() = UserManager.getLoginName(RxApplication.instance)
}
