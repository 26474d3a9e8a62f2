/*
 * Shows a list of NotificationRingtone items as rows with a title and a check box, and checks each
 * row whose uri equals selectedUri. Data comes in through setRingtones and setSelectedUri, and
 * both redraw every row. A tap on a row goes from its ViewHolder to onItemClickListener with the
 * position and the current list. The listener decides what to select and calls back in.
 */
package com.velbetro.timemaster.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import app.timer.NotificationRingtone
import com.xfanteam.xuanguanzs.R

class RingtoneAdapter : RecyclerView.Adapter<RingtoneAdapter.ViewHolder>() {

    private var ringtones: List<NotificationRingtone>? = null
    var onItemClickListener: OnItemClickListener? = null
    private var selectedUri: String = ""

    fun setRingtones(notificationRingtones: List<NotificationRingtone>) {
        this.ringtones = notificationRingtones
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_notification_ringtone, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Before setRingtones is first called the list is null, so no rows are shown.
        return ringtones?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        val ringtone = ringtones?.get(i)
        holder.title.text = ringtone?.name
        // The check state is set on every bind because a recycled holder still carries the
        // previous row's state.
        holder.checkBox.isChecked = selectedUri == ringtone?.uri
    }

    fun setSelectedUri(uri: String?) {
        // A null uri leaves the current selection unchanged instead of clearing it.
        if (uri == null) return
        // Passing the uri that is already selected returns early and skips a full redraw.
        if (selectedUri == uri) return
        selectedUri = uri
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val title: TextView = itemView.findViewById(R.id.tv_title)
        val checkBox: AppCompatCheckBox = itemView.findViewById(R.id.cb_select)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            // A negative position means the holder is no longer bound to an item, for example
            // while a change is pending, so the click is dropped.
            if (adapterPosition < 0) return
            onItemClickListener?.onItemClick(view, adapterPosition, ringtones)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, ringtones: List<NotificationRingtone>?)
    }
}
