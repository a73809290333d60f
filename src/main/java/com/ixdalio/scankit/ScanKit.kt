package com.ixdalio.scankit

import android.app.Activity
import android.content.Intent

/**
 * Opens the scan screen; the text it decodes goes to the ScanResult set last.
 */
object ScanKit {

    internal var scanResult: ScanResult? = null

    fun setScanResult(scanResult: ScanResult) {
        this.scanResult = scanResult
    }

    fun openScanActivity(activity: Activity) {
        activity.startActivity(Intent(activity, ScanActivity::class.java))
    }
}
