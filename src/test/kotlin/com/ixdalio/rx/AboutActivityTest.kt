package com.ixdalio.rx

import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.AboutActivity
import com.ixdalio.rx.activity.ProtocolActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @get:Rule
    val answered = Answered()

    @Test
    fun showsCopyrightAndVersionAndOpensAgreements() {
        // The test server is set up before the activity is built, since the agreement URL carries
        // its port.
        TestServer.use()
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("Copyright © 2021 版权所有", activity.findViewById<TextView>(R.id.about_copyright)!!.text.toString())
        assertEquals("版本 1.0.3", activity.findViewById<TextView>(R.id.about_version_tv)!!.text.toString())

        activity.findViewById<TextView>(R.id.service_tv)!!.performClick()
        val service = shadowOf(activity).nextStartedActivity
        assertEquals(ProtocolActivity::class.java.name, service.component!!.className)
        // Only the part after the loopback host is compared, so the check covers the test server's
        // port, the page path and the query naming the service agreement.
        assertEquals("${TestServer.server.port()}/h5/app/protocol.html?type=service", service.getStringExtra("Url")!!.substringAfter("127.0.0.1:"))

        activity.findViewById<TextView>(R.id.private_tv)!!.performClick()
        // The privacy link is checked only by its title extra.
        assertEquals("隐私政策", shadowOf(activity).nextStartedActivity.getStringExtra("Title"))
    }
}
