/*
 * Shows a Tangram cell as a title on a configurable background. The layout is inflated once at
 * construction, and each postBindView call reads the cell's params to size and place the inner
 * layout and to colour and style the title. Views are recycled between cells, so binding first
 * resets the background image, background colour and padding before applying new values, and
 * postUnBindView clears the image again. Each optional param is read inside its own try block, so
 * a missing or malformed value leaves the default in place instead of stopping the bind.
 */
package com.ixdalio.rx.tangrammodule.components

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.ixdalio.rx.tangrammodule.R
import com.tmall.wireless.tangram.structure.BaseCell
import com.tmall.wireless.tangram.structure.view.ITangramViewLifeCycle
import com.tmall.wireless.tangram.util.ImageUtils

import kotlinx.android.synthetic.main.text_view_layout.view.*

import org.json.JSONObject

class CornerBackgroundTextView : FrameLayout, ITangramViewLifeCycle {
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
        inflate(context, R.layout.text_view_layout, this)
    }

    override fun postBindView(cell: BaseCell<*>) {
        title.text = cell.optStringParam("title")
        // Starts as full width and height. A layoutHeight of 0, or one that fails to read, keeps
        // MATCH_PARENT; any other value is used as a pixel height.
        var layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        try {
            val height = cell.optIntParam("layoutHeight")
            if (height != 0) {
                layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height)
            }
        } catch (e: Exception) {}
        // This is the default placement. Gravity values other than right or center (compared
        // ignoring case) keep it.
        layoutParams.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        try {
            val gravity = cell.optStringParam("gravity")
            if ("right".equals(gravity, true)) {
                layoutParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL;
            } else if ("center".equals(gravity, true)) {
                layoutParams.gravity = Gravity.CENTER;
            }
        } catch (e: Exception) {}
        try {
            // margin is [top, right, bottom, left]
            val margin = cell.optJsonArrayParam("margin")
            // Reorders to setMargins(left, top, right, bottom), so [4, 8, 12, 16] gives left 16,
            // top 4, right 8 and bottom 12. A short array or a non-Int entry throws before
            // setMargins runs, so the margins stay all zero.
            layoutParams.setMargins(margin[3] as Int, margin[0] as Int, margin[1] as Int, margin[2] as Int)
        } catch (e: Exception) {}
        layout.layoutParams = layoutParams
        // Clears what a previous cell left on this recycled view, so a cell without bgColor shows
        // neither an image nor a colour.
        background_image.setImageDrawable(null)
        background_image.visibility = GONE
        title.setBackgroundColor(Color.TRANSPARENT)
        try {
            var bgColor = cell.optStringParam("bgColor")
            val selectedBgColor = cell.optStringParam("selectedBgColor")
            val isSelected = cell.optBoolParam("selected")
            // selectedBgColor replaces bgColor only for a selected cell, and only when it is
            // non-blank.
            if (isSelected) {
                if (selectedBgColor.isNotBlank()) {
                    bgColor = selectedBgColor
                }
            }

            if (bgColor.startsWith("#")) {
                title.setBackgroundColor(Color.parseColor(bgColor))
                try {
                    // The radius goes to GradientDrawable as pixels, with no density scaling. The
                    // rounded shape replaces the flat colour set above, and that flat colour stays
                    // if this block throws.
                    val radius = cell.optDoubleParam("cornerRadius").toFloat()
                    val shapeDrawable = GradientDrawable()
                    shapeDrawable.shape = GradientDrawable.RECTANGLE
                    shapeDrawable.cornerRadius = radius
                    shapeDrawable.setColor(Color.parseColor(bgColor))
                    title.background = shapeDrawable
                } catch (e: Exception) {

                }
                background_image.visibility = GONE
            } else if (bgColor.startsWith("http", true)) {
                ImageUtils.doLoadImageUrl(background_image, bgColor)
                background_image.visibility = VISIBLE
            }
        } catch (e: Exception) {}
        var textSize = 14f
        var textColor = "#000000"
        // A cell without a padding array shows none, whatever an earlier cell set.
        title.setPadding(0, 0, 0, 0)
        try {
            // A missing or non-object style throws here, so text size, colour and padding all keep
            // their defaults.
            val style = cell.optParam("style") as JSONObject
            try {
                // The value goes through toString, so both 16 and "16" give 16f. TextView applies
                // this size in sp.
                val sizeText = style["textSize"].toString()
                if (!TextUtils.isEmpty(sizeText)) {
                    textSize = sizeText.toFloat()
                }
            } catch (e: Exception) {}
            try {
                var color = style["textColor"].toString()
                // This is read only after textColor. When textColor is absent, the lookup above
                // throws and selectedTextColor is never considered.
                val selectedTextColor = style.optString("selectedTextColor")
                val isSelected = cell.optBoolParam("selected")
                if (isSelected && selectedTextColor.isNotBlank()) {
                    color = selectedTextColor
                }
                if (!TextUtils.isEmpty(color)) {
                    textColor = color
                }
            } catch (e: Exception) {}
            // padding is [top, right, bottom, left]
            val padding = style.getJSONArray("padding")
            title.setPadding(
                padding[3] as Int,
                padding[0] as Int,
                padding[1] as Int,
                padding[2] as Int,
            )
        } catch (e: Exception) {}
        title.textSize = textSize
        title.setTextColor(Color.parseColor(textColor))
    }

    override fun postUnBindView(cell: BaseCell<*>?) {
        // Drops the background image and hides it when the cell is unbound.
        background_image.setImageDrawable(null)
        background_image.visibility = GONE
    }

    override fun cellInited(cell: BaseCell<*>?) {
        // Clicks go to the cell. A null cell clears the listener.
        setOnClickListener(cell)
    }

}
