package com.ixdalio.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.UserManager
import org.robolectric.RuntimeEnvironment

/**
 * Signs the first seeded user in as the login screen leaves them: the server's view stored, and
 * named in every request. Answers the server's stored user.
 */
fun signInSeeded(): JsonObject {
    val server = TestServer.use()
    val stored = server.users.users[0]
    val user = Gson().fromJson(server.users.view(stored), UserModel.UserInfoModel::class.java)
    UserManager.setUser(RuntimeEnvironment.getApplication(), user)
    Network.getNetworkConfig().setDefaultArgs { hashMapOf("user_id" to user.id, "userId" to user.id, "webPlatformId" to "37") }
    return stored
}
