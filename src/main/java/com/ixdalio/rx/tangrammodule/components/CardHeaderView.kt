/*
 * Draws a Tangram card header from the bound cell's params: a title with an optional icon, an
 * optional right-hand item with text and an icon, and a bottom line. Each constructor inflates the
 * layout into this frame, cellInited sends clicks to the cell, and postBindView applies the data.
 * On each bind, postBindView first resets visibility and the title margin, then applies the cell
 * values. Sizes and colours start from fixed defaults and are replaced by any readable values in
 * the cell's "style" object.
 */
package com.ixdalio.rx.tangrammodule.components

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixdalio.rx.tangrammodule.R
import com.ixdalio.rx.tangrammodule.extensions.dip2px
import com.tmall.wireless.tangram.structure.BaseCell
import com.tmall.wireless.tangram.structure.view.ITangramViewLifeCycle
import com.tmall.wireless.tangram.util.ImageUtils
import kotlinx.android.synthetic.main.card_header_view.view.*
import org.json.JSONObject

class CardHeaderView : FrameLayout, ITangramViewLifeCycle {

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    /**
     * Every constructor calls this, so the synthetic child views exist before any bind reads them.
     */
    private fun initView() {
        inflate(context, R.layout.card_header_view, this)
    }

    override fun cellInited(cell: BaseCell<*>) {
        // Clicks go to the cell.
        setOnClickListener(cell)
    }


    override fun postBindView(cell: BaseCell<*>) {

        val imgUrl = cell.optStringParam("imgUrl")
        // Views may be reused for another cell, so the icon and title margin are reset before the
        // URL check. Only a non-blank URL shows the icon and adds an 8 dp gap.
        icon.visibility = View.GONE
        (title.layoutParams as ConstraintLayout.LayoutParams).marginStart = 0
        if (imgUrl.isNotBlank()) {
            icon.visibility = View.VISIBLE
            ImageUtils.doLoadImageUrl(icon, imgUrl)
            (title.layoutParams as ConstraintLayout.LayoutParams).marginStart = dip2px(8)
        }

        title.text = cell.optStringParam("title")

        right_item.visibility = View.GONE

        // These defaults stay in force when "style" is absent or a key cannot be read: a 20 sp
        // title, a 14 sp right item, black text and no bottom line.
        var textSize = 20f
        var itemTitleTextSize = 14f
        var textColor = "#000000"
        var itemTitleTextColor = "#000000"
        var bottomLineHeight = 0
        var bottomLineBgColor = "#000000"

        right_item.visibility = View.GONE
        val rightItemTitle = cell.optStringParam("rightItemTitle")
        if (rightItemTitle.isNotBlank()) {
            item_title.text = rightItemTitle
            right_item.visibility = View.VISIBLE
        }

        val rightItemImgUrl = cell.optStringParam("rightItemImgUrl")
        item_icon.visibility = View.GONE
        if (rightItemImgUrl.isNotBlank()) {
            item_icon.visibility = View.VISIBLE
            ImageUtils.doLoadImageUrl(item_icon, rightItemImgUrl)
        }
        // Only "right" or "center" are matched, ignoring case. Any other value leaves the gravity
        // from the layout or from an earlier bind.
        val gravity = cell.optStringParam("gravity")
        if ("right".equals(gravity, ignoreCase = true)) {
            title.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        } else if ("center".equals(gravity, ignoreCase = true)) {
            title.gravity = Gravity.CENTER
        }
        try {
            // If "style" is missing or is not a JSONObject, the cast throws and the outer catch
            // keeps every default.
            val jsonObject = cell.optParam("style") as JSONObject
            var value: String?
            try {
                // JSONObject's get throws when the key is absent, so each key has its own try. A
                // value of 18 becomes "18" and then 18f.
                value = jsonObject["textSize"].toString()
                if (!TextUtils.isEmpty(value)) {
                    textSize = value.toFloat()
                }
            } catch (e: Exception) {

            }
            try {
                value = jsonObject["textColor"].toString()
                // A missing key falls back to black through the catch. An empty string falls back
                // to black through the check.
                textColor = if (TextUtils.isEmpty(value)) "#000000" else value

            } catch (e: Exception) {
                textColor = "#000000"
            }
            try {
                value = jsonObject["rightItemTextSize"].toString()
                if (!TextUtils.isEmpty(value)) {
                    itemTitleTextSize = value.toFloat()
                }
            } catch (e: Exception) {
            }
            try {
                value = jsonObject["rightItemTextColor"].toString()
                itemTitleTextColor = if (TextUtils.isEmpty(value)) "#000000" else value
            } catch (e: Exception) {
                itemTitleTextColor = "#000000"
            }

            try {
                value = jsonObject["bottomLineHeight"].toString()
                if (!TextUtils.isEmpty(value)) {
                    // A fractional value such as 1.5 makes toInt throw, so the height stays 0.
                    bottomLineHeight = value.toInt()
                }
            } catch (e: Exception) {
            }

            try {
                value = jsonObject["bottomLineBgColor"].toString()
                bottomLineBgColor = if (TextUtils.isEmpty(value)) "#000000" else value
            } catch (e: Exception) {
                bottomLineBgColor = "#000000"
            }

        } catch (e: java.lang.Exception) {

        }
        title.textSize = textSize
        // These calls sit outside the try blocks, so a colour string that Color.parseColor cannot
        // read throws out of postBindView.
        title.setTextColor(Color.parseColor(textColor))
        item_title.textSize = itemTitleTextSize
        item_title.setTextColor(Color.parseColor(itemTitleTextColor))
        bottom_line.setBackgroundColor(Color.parseColor(bottomLineBgColor))
        val param: ViewGroup.LayoutParams = bottom_line.layoutParams
        // The height is used as raw pixels, with no dip2px conversion, unlike the title margin.
        param.height = bottomLineHeight
        bottom_line.layoutParams = param
    }

    /**
     * Nothing is released on unbind; the next postBindView overwrites the state it resets.
     */
    override fun postUnBindView(cell: BaseCell<*>) {

    }

}
