/*
 * Shows an icon cell: an image loaded from the cell's imgUrl and a text from its title. The text's
 * size and colour come from the optional style object. Defaults of 14 and black apply unless the
 * matching style key reads as a non-empty value.
 */
package com.ixdalio.rx.tangrammodule.components

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.FrameLayout

import com.ixdalio.rx.tangrammodule.R
import com.tmall.wireless.tangram.structure.BaseCell
import com.tmall.wireless.tangram.structure.view.ITangramViewLifeCycle
import com.tmall.wireless.tangram.util.ImageUtils

import kotlinx.android.synthetic.main.icon_view_layout.view.*

import org.json.JSONObject

class IconView : FrameLayout, ITangramViewLifeCycle {
    constructor(context: Context): super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        initView()
    }

    private fun initView() {
        FrameLayout.inflate(context, R.layout.icon_view_layout, this)
    }

    /**
     * Routes clicks on the whole view to the cell.
     */
    override fun cellInited(cell: BaseCell<*>) {
        setOnClickListener(cell)
    }

    override fun postBindView(cell: BaseCell<*>) {
        val title = cell.optStringParam("title")
        val imgUrl = cell.optStringParam("imgUrl")
        textView.text = title
        ImageUtils.doLoadImageUrl(imageView, imgUrl)
        var textColor = "#000000"
        var textSize = 14f
        try {
            val style = cell.optParam("style") as JSONObject
            try {
                // A number or a string both pass through toString, so 12 or "12" gives 12f in sp.
                // A missing key throws and keeps 14.
                val sizeText = style["textSize"].toString()
                if (!TextUtils.isEmpty(sizeText)) {
                    textSize = sizeText.toFloat()
                }
            } catch (e: Exception) {}
            try {
                // A missing textColor throws inside this block only, so the size read above still
                // applies and the colour stays black.
                val colorText = style["textColor"].toString()
                if (!TextUtils.isEmpty(colorText)) {
                    textColor = colorText
                }
            } catch (e: Exception) {}
        } catch (e: Exception) {}
        textView.textSize = textSize
        textView.setTextColor(Color.parseColor(textColor))
    }

    /**
     * Nothing is released here, because each bind rewrites the text, image, size and colour.
     */
    override fun postUnBindView(cell: BaseCell<*>) {
    }
}
