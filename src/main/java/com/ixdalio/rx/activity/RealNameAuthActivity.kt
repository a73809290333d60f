/*
 * Collects a name and ID number for real-name verification, then passes them to FaceKit for a face
 * check. initData attaches two text watchers that copy each field's trimmed text into name and
 * idCard, wires the next button, and finally pre-fills both fields from intent extras when both
 * are present. goToFacePick checks the copied values in order and, when the check succeeds,
 * finishes with a result code.
 */
package com.ixdalio.rx.activity

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.face.FaceKit

import kotlinx.android.synthetic.main.activity_real_name_auth.*
import org.jetbrains.anko.backgroundColor

class RealNameAuthActivity : BaseActivity() {

    /**
     * Copies of the trimmed field text, kept current by the watchers; goToFacePick reads these
     * rather than the views.
     */
    private var name = ""
    private var idCard = ""

    override fun initData() {
        commonTitleTv?.text = getText(R.string.real_name_auth)
        window.decorView.backgroundColor = ContextCompat.getColor(this, R.color.background)
        initRealNameWatcher()
        initIdWatcher()
        realNameNextButton.setOnClickListener {
            goToFacePick()
        }
        // Pre-filling runs after the watchers are attached, so setText updates name and idCard
        // too; if either extra is missing or empty, neither field is filled and the hint stays
        // hidden.
        val autoFillName = intent.getStringExtra("realName")
        val autoFillIdCard = intent.getStringExtra("idCard")
        if (!autoFillName.isNullOrEmpty() && !autoFillIdCard.isNullOrEmpty()) {
            realName.setText(autoFillName)
            realNameId.setText(autoFillIdCard)
            realNameAutoFillHit.visibility = View.VISIBLE
        }
    }

    private fun initRealNameWatcher() {
        realName.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                name = s.toString().trim()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun initIdWatcher() {
        realNameId.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                idCard = s.toString().trim()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun goToFacePick() {

        // Checks run in order: name present, then ID present, then ID length, and only the first
        // failure is shown; a filled name with a 17-character ID shows the wrong-ID message.
        if (name.isNotEmpty()) {
            if (idCard.isNotEmpty()) {
                if (idCard.length >= 18) {
                    Log.d(RealNameAuthActivity::class.simpleName, "real-name face check")
                    // The callback only toasts, sets result 17 and finishes when success is true;
                    // a false result does nothing here.
                    FaceKit.realNameAuth(this, name, idCard) { success ->
                        if (success) {
                            Toast.makeText(this@RealNameAuthActivity, getText(R.string.auth_success), Toast.LENGTH_SHORT).show()
                            setResult(17)
                            finish()
                        }
                    }
                } else Toast.makeText(this, getText(R.string.please_input_right_id_card), Toast.LENGTH_SHORT).show()
            } else Toast.makeText(this, getText(R.string.please_fill_id), Toast.LENGTH_SHORT).show()
        } else Toast.makeText(this, getText(R.string.please_fill_name), Toast.LENGTH_SHORT).show()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_real_name_auth
    }
}
