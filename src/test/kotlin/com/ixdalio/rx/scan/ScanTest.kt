/*
 * Tests the home page's scan entry from end to end. scan() grants the camera and taps the scan
 * button, then builds ScanActivity from the intent that was started. It gives ScanCamera a
 * generated QR bitmap as its frame and cycles pause and resume so the frame is read. The decoded
 * text goes to ScanManager, and each test inspects the activity started next on the home page. The
 * cases are plain text, a login QR issued by the server, a verify token that leads to the face
 * check, web URLs with and without the login name, and a refused camera that offers the app
 * settings.
 */
package com.ixdalio.rx.scan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.ixdalio.qx.R
import com.ixdalio.rx.Answered
import com.ixdalio.rx.TestServer
import com.ixdalio.rx.activity.WebActivity
import com.ixdalio.rx.face.FaceAuthorizeActivity
import com.ixdalio.rx.face.FaceKit
import com.ixdalio.rx.face.FaceRequestData
import com.ixdalio.rx.face.FaceVerifyApiType
import com.ixdalio.rx.fragment.TaoCourseHomeFragment
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.signIn
import com.ixdalio.rx.waitUntil
import com.ixdalio.scankit.ScanActivity
import com.ixdalio.scankit.ScanCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ScanTest {

    @get:Rule
    val answered = Answered()

    private val server = TestServer.use()
    /**
     * A getter, so each access reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The home page after a tap on its scan entry. */
    private fun tapScan(): AppCompatActivity {
        val home = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        home.supportFragmentManager.beginTransaction().add(android.R.id.content, TaoCourseHomeFragment.newInstance()).commitNow()
        home.findViewById<View>(R.id.home_scan)!!.performClick()
        return home
    }

    private fun qr(text: String): Bitmap {
        // UTF-8 as the character set lets non-ASCII text decode back unchanged; the matrix is 200
        // by 200.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        // Index it maps to column it % 200 and row it / 200, the row-major order createBitmap
        // expects; e.g. index 201 is column 1 of row 1.
        val pixels = IntArray(200 * 200) { if (matrix[it % 200, it / 200]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888)
    }

    /** Scans a QR holding text with the camera allowed; the screen ScanManager then starts. */
    private fun scan(text: String): Intent {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val home = tapScan()
        val scanScreen = Robolectric.buildActivity(ScanActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        // With no frame set yet, the scan screen stays open.
        assertTrue(!scanScreen.get().isFinishing)
        ScanCamera.frame = qr(text)
        // The frame is read on resume: pausing and resuming makes the screen decode the QR and
        // finish.
        scanScreen.pause().resume()
        assertTrue(scanScreen.get().isFinishing)
        // The next start on the home page is the screen that ScanManager chose for the decoded
        // text.
        return shadowOf(home).nextStartedActivity
    }

    @Test
    fun textShowsInTheResultScreen() {
        val intent = scan("安全生产 2026")
        val screen = Robolectric.buildActivity(ScanResultActivity::class.java, intent).setup().get()
        assertEquals("安全生产 2026", screen.findViewById<TextView>(R.id.scan_result_text)!!.text.toString())
    }

    @Test
    fun loginQrIsConfirmedAndLogsTheSessionIn() {
        signIn("scan-login")
        // The issued URL carries a uuid parameter, which the server lists as logged in once the
        // login is confirmed.
        val url = server.scan.issueLoginQr()
        val screen = Robolectric.buildActivity(ScanLoginActivity::class.java, scan(url)).setup().get()
        val login = screen.findViewById<Button>(R.id.scan_login)!!
        // The confirm button appears only after the screen has checked the QR with the server.
        waitUntil { login.visibility == View.VISIBLE }
        login.performClick()
        waitUntil { screen.isFinishing }
        assertTrue(url.substringAfter("uuid=") in server.scan.loggedInQr)
    }

    @Test
    fun verifyQrGoesToTheFaceCheck() {
        signIn("scan-verify")
        // The token must be registered with the server before the verify screen accepts it.
        server.face.scanTokens.add("token-7")
        val intent = scan("http://127.0.0.1:${server.port()}/qr/code?uuid=token-7")
        val screen = Robolectric.buildActivity(ScanVerifyActivity::class.java, intent).setup().get()
        waitUntil { screen.isFinishing }
        val face = shadowOf(screen).nextStartedActivity
        assertEquals(FaceAuthorizeActivity::class.java.name, face.component!!.className)
        // The face check is asked for the ScanVerify type with the QR's token.
        assertEquals(FaceRequestData(FaceVerifyApiType.ScanVerify, token = "token-7"),
                face.getParcelableExtra<FaceRequestData>(FaceKit.FACE_REQUEST_DATA))
    }

    @Test
    fun otherUrlOpensTheWebScreen() {
        signIn("scan-web")
        val intent = scan("http://example.org/news?id=3")
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        // Another site's page is not told who is logged in; the platform's own pages are.
        assertEquals("http://example.org/news?id=3", intent.getStringExtra("Url"))
        // Under Network.h5Url the login name is appended with & after the query the URL already
        // has.
        assertEquals("${Network.h5Url}/news?id=3&login_name=scan-web", scan("${Network.h5Url}/news?id=3").getStringExtra("Url"))
    }

    @Test
    fun refusedCameraOffersTheSettings() {
        val home = tapScan()
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).nextStartedActivity.action)
        // ScanManager's static handler receives the camera denial directly, as no system dialog
        // answers.
        ScanManager.onRequestPermissionsResult(1913, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs whatever the button click posted, so the settings intent has
        // been started before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(home).nextStartedActivity.action)
    }
}
