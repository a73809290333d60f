/*
 * Shows the text passed in the launching intent under ARG_SHOW_TEXT, below a toolbar whose up
 * arrow closes the screen.
 */
package com.ixdalio.rx.scan

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.qx.R
import com.leaf.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_scan_result.*

class ScanResultActivity : AppCompatActivity() {

    companion object {

        const val ARG_SHOW_TEXT = "ARG_SHOW_TEXT"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_result)
        StatusBarUtil.setGradientColor(this, toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let { it.setDisplayHomeAsUpEnabled(true) }
        // If the extra is missing, the text is set to an empty string rather than left at the
        // layout's text.
        scan_result_text.text = intent.getStringExtra(ARG_SHOW_TEXT) ?: ""
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.let {
            return when (it.itemId) {
                // The up arrow is consumed here and ends the activity instead of using a parent
                // declared in the manifest.
                android.R.id.home -> true.also { finish() }
                else -> super.onOptionsItemSelected(it)
            }
        }
        // Reached only when item is null, since the let block returns in every other case.
        return super.onOptionsItemSelected(item)
    }
}
