package com.ixdalio.scankit

/**
 * Receives the text of a decoded QR code.
 */
interface ScanResult {
    fun onScanResult(result: String)
}
