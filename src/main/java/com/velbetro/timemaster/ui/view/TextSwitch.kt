/*
 * A titled toggle row whose SwitchCompat cannot be clicked directly. A click anywhere on the row
 * asks OnSwitchChangeListener.onSwitchRequest for permission, then flips the switch. Every real
 * check change goes through onCheckedChanged, which mirrors it into the checked field and reports
 * it through onSwitchChanged.
 */
package com.velbetro.timemaster.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.xfanteam.xuanguanzs.R

/**
 * 带标题的开关
 */
class TextSwitch @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), CompoundButton.OnCheckedChangeListener {

    private var listener: OnSwitchChangeListener? = null
    var title: TextView
    private var switchButton: SwitchCompat
    private var checked = false

    init {
        // Inflating into this view attaches the layout to it, so v is this view, and the click
        // listener below covers the whole row.
        val v = LayoutInflater.from(context).inflate(R.layout.view_text_toggle_button, this)
        title = v.findViewById(R.id.tv_title)
        switchButton = v.findViewById(R.id.switch_button)
        switchButton.isClickable = false
        switchButton.setOnCheckedChangeListener(this)
        v.setOnClickListener {
            // With no listener the comparison is null != false, which is true, so the row toggles.
            // Only an explicit false from onSwitchRequest blocks the toggle.
            if (listener?.onSwitchRequest(this, isSwitchChecked()) != false) {
                switchButton.isChecked = !switchButton.isChecked
            }
        }
    }

    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        checked = isChecked
        listener?.onSwitchChanged(this, isChecked)
    }

    /**
     * As with any CompoundButton, the check listener fires only when the value actually changes,
     * so setting the current value again reports nothing.
     */
    fun setCheckedDirectly(isChecked: Boolean) {
        switchButton.isChecked = isChecked
    }

    fun setOnCheckedChangeListener(onCheckedChangeListener: OnSwitchChangeListener) {
        listener = onCheckedChangeListener
    }

    fun setSwitchChecked(checked: Boolean) {
        switchButton.isChecked = checked
        // onCheckedChanged keeps checked in step for clicks and setCheckedDirectly too.
        this.checked = checked
    }

    fun isSwitchChecked(): Boolean {
        return checked
    }


    interface OnSwitchChangeListener {

        /**
         * 选中状态改变
         */
        fun onSwitchChanged(textSwitch: TextSwitch, checked: Boolean)

        /**
         * 开关请求
         * @return true 表示可点击
         */
        fun onSwitchRequest(textSwitch: TextSwitch, checked: Boolean): Boolean {
            return true
        }
    }

}
