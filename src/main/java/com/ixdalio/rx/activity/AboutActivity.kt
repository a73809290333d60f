package com.ixdalio.rx.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.ixdalio.qx.R
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.leaf.library.StatusBarUtil
import com.umeng.analytics.MobclickAgent

class AboutActivity : AppCompatActivity(R.layout.activity_about_layout) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout is passed to the constructor, so super.onCreate has already set the content
        // view and the findViewById calls below can find their views.
        super.onCreate(savedInstanceState)
        StatusBarUtil.setGradientColor(this, findViewById<Toolbar>(R.id.about_toolbar));
        findViewById<Toolbar>(R.id.about_toolbar)?.let {
            it.setNavigationOnClickListener {
                finish()
            }
        }

        val aboutCopyrightTv = findViewById<TextView>(R.id.about_copyright)
        // Fixed values, not read from the package, are formatted into the resource strings here
        // and below.
        aboutCopyrightTv?.text = getString(R.string.about_copyright, 2021);

        val aboutVersionTv = findViewById<TextView>(R.id.about_version_tv)
        aboutVersionTv?.text = getString(R.string.version_lable, "1.0.3")

        val serviceTv = findViewById<TextView>(R.id.service_tv)
        serviceTv?.setOnClickListener {
            ProtocolActivity.serviceProtocol(this)
        }
        val privateTv = findViewById<TextView>(R.id.private_tv)
        privateTv?.setOnClickListener {
            ProtocolActivity.privateProtocol(this)
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("关于页面")
        RXAnalyties.onResume(this, "关于页面")

    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("关于页面")
        RXAnalyties.onPuase(this, "关于页面")

    }
}
