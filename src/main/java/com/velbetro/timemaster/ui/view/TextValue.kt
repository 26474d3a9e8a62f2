/*
 * A row that shows a title and a right-hand slot holding either value text or an image. Setting
 * valueText shows the text and hides the image. Setting a non-negative rightImage does the
 * opposite, so whichever was set last is what shows. The properties hold the last value given and
 * only write to the views.
 */
package com.velbetro.timemaster.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.xfanteam.xuanguanzs.R

/**
 * 带标题和值的视图
 */
class TextValue @JvmOverloads constructor(context: Context,
                                          attrs: AttributeSet? = null,
                                          defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private val titleView: TextView
    private val valueView: TextView
    private val rightImageView: ImageView

    var titleText: String? = null
        set(value) {
            // Any assignment makes the title visible, even a null value.
            titleView.visibility = View.VISIBLE
            titleView.text = value
            field = value
        }

    var valueText: String? = null
        set(value) {
            rightImageView.visibility = View.GONE
            valueView.visibility = View.VISIBLE
            valueView.text = value
            field = value
        }

    /**
     * -1 and any other negative value are ignored; the field and the current display stay as they
     * are.
     */
    var rightImage: Int = -1
        set(value) {
            if (value < 0) {
                return
            }
            valueView.visibility = View.GONE
            rightImageView.visibility = View.VISIBLE
            rightImageView.setImageResource(value)
            field = value
        }

    init {
        val v = LayoutInflater.from(context)
                .inflate(R.layout.view_text_value, this)
        titleView = v.findViewById(R.id.tv_title)
        valueView = v.findViewById(R.id.tv_value)
        rightImageView = v.findViewById(R.id.iv_right)
    }

}
