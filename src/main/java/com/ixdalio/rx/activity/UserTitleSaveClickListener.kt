/*
 * Saves the first checked UserItem row of activity.titleShowList as the user's title, sending its
 * item id with the user id; TitleSaveResponseListener gets this listener for the reply.
 */
package com.ixdalio.rx.activity

import android.view.View
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.utils.UserManager

/**
 * Saves the checked title row as the signed-in user's title.
 */
class UserTitleSaveClickListener(val activity: UserTitleActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        // With no checked UserItem row, a tap does nothing.
        val model = activity.titleShowList.firstOrNull { it.checked && it.layoutType == TitleItemLayoutType.UserItem } ?: return
        ApiUser.saveUserTitle(activity, UserManager.getUserId(activity), model.itemModel.id, TitleSaveResponseListener(this))
    }
}
