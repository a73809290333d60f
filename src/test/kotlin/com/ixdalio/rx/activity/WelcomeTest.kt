/*
 * Exercises the welcome screen's start-up: syncing when the token is missing or expired, fetching
 * ads, asking for protocol consent on first run, offering updates, and opening the home screen
 * just once. The tests move time with the main looper's idleFor, and next() reads and consumes
 * whatever the screen started, by class name or, when the intent has no component, by action.
 * consented() saves the protocol acceptance and a last version of 1003, the version_code the sync
 * reports. The pause and resume test checks that repeated resumes neither stack dialogs nor open
 * the home twice.
 */
package com.ixdalio.rx.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.ixdalio.qx.R
import com.ixdalio.rx.Answered
import com.ixdalio.rx.TestServer
import com.ixdalio.rx.awaitAnswers
import com.ixdalio.rx.dialog.ProtocolDialog
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.Token
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {

    @get:Rule
    val answered = Answered()

    private val app = RuntimeEnvironment.getApplication()

    private fun start() = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()

    /**
     * Null when nothing has been started.
     */
    private fun WelcomeActivity.next(): String? = shadowOf(this).nextStartedActivity?.let { it.component?.className ?: it.action }

    private fun consented() {
        PreferenceUtils(app).saveProtocol(true)
        PreferenceUtils(app).saveLastVersion(1003)
    }

    @Test
    fun firstRunSyncsFetchesAdsAsksForConsentAndOpensTheHome() {
        val server = TestServer.use()
        // adTimestamp is static, so it is set by reflection on the class; zeroing it lets the ads
        // be fetched in this run.
        WelcomeActivity::class.java.getDeclaredField("adTimestamp").apply { isAccessible = true }.setLong(null, 0)
        val syncs = server.app.syncs.size
        val welcome = start()
        // Waits for the consent dialog before checking the sync it followed.
        waitUntil { ShadowDialog.getLatestDialog() is ProtocolDialog }
        assertEquals(syncs + 1, server.app.syncs.size)
        assertEquals("1003", server.app.syncs.last()["version_code"])
        // The sync's token is saved with its 7200-second lifetime.
        assertEquals(7200L, PreferenceUtils(app).getToken()!!.expires)
        waitUntil { com.ixdalio.adsmodule.PreferenceUtils(app).getAds().size == 3 }
        // Nothing opens while consent is pending.
        assertNull(welcome.next())

        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.positive_button)!!.performClick()
        assertEquals(MainActivity::class.java.name, welcome.next())
        assertTrue(welcome.isFinishing)
    }

    @Test
    fun aValidTokenWaitsOneSecondAFailedSyncGoesOnAndAnOfferedUpdateWaits() {
        val server = TestServer.use()
        consented()
        // A token saved now with 7200 seconds to run is still valid, so no sync is sent.
        PreferenceUtils(app).saveToken(Token(System.currentTimeMillis(), 7200))
        val syncs = server.app.syncs.size
        val welcome = start()
        // Nothing at 900 ms, the home at 1000 ms: with a valid token the screen waits one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertNull(welcome.next())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, welcome.next())
        assertEquals(syncs, server.app.syncs.size)

        // Saved 7,200,000 ms ago with a 7200-second lifetime, the token has just run out, which
        // forces a sync.
        PreferenceUtils(app).saveToken(Token(System.currentTimeMillis() - 7200_000, 7200))
        Network.baseUrl = "http://127.0.0.1:1/"
        val offline = start()
        // The sync fails against the dead port, yet the screen still finishes into the home.
        waitUntil { offline.isFinishing }
        assertEquals(MainActivity::class.java.name, offline.next())

        TestServer.use()
        PreferenceUtils(app).delToken()
        // A newer version than the 1003 the app reports makes the server offer an update.
        server.app.latestVersion.addProperty("versionCode", 1004)
        try {
            val update = start()
            waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Accepting opens an ACTION_VIEW intent; two seconds later nothing else has started,
            // so the home waits.
            assertEquals(Intent.ACTION_VIEW, update.next())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertNull(update.next())
        } finally {
            // Put back even when an assertion fails, so the update offer does not outlast this
            // test.
            server.app.latestVersion.addProperty("versionCode", 1003)
        }
    }

    @Test
    fun pausesAndResumesStillMoveOnOnce() {
        val server = TestServer.use()
        // No consent yet: leaving and coming back leaves one consent dialog.
        PreferenceUtils(app).saveToken(Token(System.currentTimeMillis(), 7200))
        val consent = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is ProtocolDialog)
        consent.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Only the first dialog was ever shown; resuming did not show a second.
        assertEquals(listOf(dialog), ShadowDialog.getShownDialogs())

        // With a valid token the home opens once, however often the page came back within the second.
        consented()
        val valid = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        valid.pause().resume().pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(MainActivity::class.java.name, valid.get().next())
        // A second read is null: the home was started once.
        assertNull(valid.get().next())

        // With an expired token each resume syncs, and the answers still open the home once.
        PreferenceUtils(app).saveToken(Token(System.currentTimeMillis() - 7200_000, 7200))
        val syncs = server.app.syncs.size
        val expired = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        expired.pause().resume().pause().resume()
        // Waits for at least one sync and then for every answer before letting the one-second
        // delay run.
        waitUntil { server.app.syncs.size > syncs }
        awaitAnswers()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(MainActivity::class.java.name, expired.get().next())
        assertNull(expired.get().next())
    }
}
