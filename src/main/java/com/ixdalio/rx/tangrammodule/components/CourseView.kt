/*
 * Shows a course cell as a cover image with title, price and count texts, each styled from the
 * cell's style object. postBindView sets the three texts, then makes three separate passes over
 * style, one per text. Each pass starts from its own defaults (title 14, price and count 13, all
 * black) and overrides them key by key inside try blocks. A missing or non-object style leaves
 * every default in place. Each bind rewrites every text, size, colour, the cover radius and the
 * cover image, so postUnBindView has nothing to reset.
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

import kotlinx.android.synthetic.main.course_view_layout.view.*

import org.json.JSONObject

class CourseView : FrameLayout, ITangramViewLifeCycle {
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
        FrameLayout.inflate(context, R.layout.course_view_layout, this)
    }

    override fun cellInited(cell: BaseCell<*>) {
        // Clicks go to the cell.
        setOnClickListener(cell)
    }

    override fun postBindView(cell: BaseCell<*>) {
        val imgUrl = cell.optStringParam("imgUrl")
        title.text = cell.optStringParam("title")
        price.text = cell.optStringParam("price")
        count.text = cell.optStringParam("count")
        var titleSize = 14f
        // A default of 0 means a recycled view loses the previous cell's rounding when the new
        // style has no coverCornerRadius.
        var imageCornerRadius = 0
        var titleColor = "#000000"
        try {
            val style = cell.optParam("style") as JSONObject
            try {
                // The value must be a whole number. toInt on "8.0" or "8.5" throws, which leaves
                // the radius at 0.
                val radiusText = style["coverCornerRadius"].toString()
                if (!TextUtils.isEmpty(radiusText)) {
                    imageCornerRadius = radiusText.toInt()
                }
            } catch (e: Exception) {}
            try {
                val sizeText = style["titleTextSize"].toString()
                if (!TextUtils.isEmpty(sizeText)) {
                    titleSize = sizeText.toFloat()
                }
            } catch (e: Exception) {}
            try {
                val colorText = style["titleTextColor"].toString()
                if (!TextUtils.isEmpty(colorText)) {
                    titleColor = colorText
                }
            } catch (e: Exception) {}
        } catch (e: Exception) {}

        // corner radius is given in dp
        cover.setCornerRadius(imageCornerRadius * context.resources.displayMetrics.density)
        // The radius line above scales dp by display density, so 8 at a density of 2.0 becomes 16
        // pixels.
        ImageUtils.doLoadImageUrl(cover, imgUrl)
        // The size is in sp. A non-numeric titleTextSize falls back to 14.
        title.textSize = titleSize
        title.setTextColor(Color.parseColor(titleColor))
        var priceSize = 13f
        var priceColor = "#000000"
        try {
            // style is read again for each text group, so a failure inside one group does not
            // change the values of the others.
            val style = cell.optParam("style") as JSONObject
            try {
                val sizeText = style["priceTextSize"].toString()
                if (!TextUtils.isEmpty(sizeText)) {
                    priceSize = sizeText.toFloat()
                }
            } catch (e: Exception) {}
            try {
                val colorText = style["priceTextColor"].toString()
                if (!TextUtils.isEmpty(colorText)) {
                    priceColor = colorText
                }
            } catch (e: Exception) {}
        } catch (e: Exception) {}
        price.textSize = priceSize
        price.setTextColor(Color.parseColor(priceColor))
        var countSize = 13f
        var countColor = "#000000"
        try {
            val style = cell.optParam("style") as JSONObject
            try {
                val sizeText = style["countTextSize"].toString()
                if (!TextUtils.isEmpty(sizeText)) {
                    countSize = sizeText.toFloat()
                }
            } catch (e: Exception) {}
            try {
                val colorText = style["countTextColor"].toString()
                if (!TextUtils.isEmpty(colorText)) {
                    countColor = colorText
                }
            } catch (e: Exception) {}
        } catch (e: Exception) {}
        // Both count values come from the same pass as priceTextSize's pattern, defaulting to 13
        // and black when countTextSize or countTextColor is missing or fails to read.
        count.textSize = countSize
        count.setTextColor(Color.parseColor(countColor))
    }

    override fun postUnBindView(cell: BaseCell<*>) {
    }
}
