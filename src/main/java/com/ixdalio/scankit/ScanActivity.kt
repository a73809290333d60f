package com.ixdalio.scankit

import android.graphics.Bitmap
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

/**
 * 扫一扫: decodes the QR code in the camera's frame, hands its text to ScanKit's ScanResult and
 * closes. A frame without a code is dropped and the screen waits for the next.
 */
class ScanActivity : AppCompatActivity() {

    override fun onResume() {
        super.onResume()
        val text = ScanCamera.nextFrame()?.let { decode(it) } ?: return
        finish()
        ScanKit.scanResult?.onScanResult(text)
    }

    private fun decode(frame: Bitmap): String? {
        val pixels = IntArray(frame.width * frame.height)
        frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(frame.width, frame.height, pixels)))
        return try {
            MultiFormatReader().decode(image, mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE))).text
        } catch (e: NotFoundException) {
            null
        }
    }
}
