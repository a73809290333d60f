/*
 * Handles the result of a network request made for the owner's activity: on success it passes an
 * empty string to saveToFile under the course-home cache file name, then finishes that activity;
 * on failure or error it shows a short toast.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.widget.Toast
import com.ixdalio.rx.extensions.saveToFile
import com.ixdalio.rx.fragment.TaoCourseHomeFragment
import com.ixdalio.rx.network.Network

class TitleSaveResponseListener(val owner: UserTitleSaveClickListener) : Network.OnResponseBaseListener {

    override fun onSuccess() {
        "".saveToFile(owner.activity, TaoCourseHomeFragment.cacheFileName, Context.MODE_PRIVATE)
        owner.activity.finish()
    }

    override fun onFailure(status: Int, message: String) {
        Toast.makeText(owner.activity, "$status $message", Toast.LENGTH_SHORT).show()
    }

    override fun onError(message: String) {
        Toast.makeText(owner.activity, message, Toast.LENGTH_SHORT).show()
    }

}
