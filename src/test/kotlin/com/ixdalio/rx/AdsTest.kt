/*
 * Robolectric tests of the ad API against the local test server. A successful fetch is saved to
 * preferences and parsed into the home popup list, and a click is counted on the server. A
 * business failure or an unreachable server reaches the failure callback with its status.
 */
package com.ixdalio.rx

import org.robolectric.RuntimeEnvironment
import com.ixdalio.adsmodule.AdsUtil
import com.ixdalio.adsmodule.PreferenceUtils
import com.ixdalio.rx.network.ad.AdModel
import com.ixdalio.rx.network.ad.ApiAd
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.PlatformServer

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    @get:Rule
    val answered = Answered()

    private lateinit var server: PlatformServer

    @Before
    fun setUp() {
        server = TestServer.use()
    }

    @Test
    fun adsAreFetchedKeptAndClicksCounted() {
        var ads: List<AdModel>? = null
        ApiAd.getAds({ ads = it })
        waitUntil { ads != null }
        assertEquals(listOf("1", "2", "3"), ads!!.map { it.id })
        assertEquals("category", ads!![1].type)

        // The fetched ads pass through the preferences before AdsUtil parses them, so the popup
        // list reflects what was saved.
        PreferenceUtils(RuntimeEnvironment.getApplication()).saveAds(ads!!)
        AdsUtil.parseAdsDatas()
        assertEquals(listOf("安全生产月专题培训"), AdsUtil.homePopupAd.map { it.title })

        ApiAd.count("2")
        waitUntil { server.adClicks["2"] == 1 }
    }

    @Test
    fun businessFailureAndUnreachableServerReachFailure() {
        // The ads route answers status 3 with a message, which reaches the failure callback as a
        // pair.
        server.route("GET ad/ads") { PlatformServer.answer(3, "暂无广告") }
        var failure: Pair<Int, String>? = null
        try {
            ApiAd.getAds({ throw AssertionError("no success expected") }, { status, message -> failure = status to message })
            waitUntil { failure != null }
        } finally {
            // The finally puts back the normal ads route even when the wait fails.
            server.route("GET ad/ads") { PlatformServer.ok("list", server.data.get("ads")) }
        }
        assertEquals(3 to "暂无广告", failure)

        failure = null
        com.ixdalio.rx.network.Network.baseUrl = "http://127.0.0.1:1/"
        ApiAd.getAds({}, { status, message -> failure = status to message })
        waitUntil { failure != null }
        // An unreachable server reports status -1 instead of a status from the server.
        assertEquals(-1, failure!!.first)
    }
}
