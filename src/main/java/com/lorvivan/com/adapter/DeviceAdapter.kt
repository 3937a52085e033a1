/*
 * Lists fittings as checkable rows. A tap flips the item's flag in the adapter's own data and
 * redraws only that row, so the caller reads the flags back from the same Device objects.
 */
package com.lorvivan.com.adapter

import android.widget.CheckedTextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorvivan.com.R
import com.lorvivan.com.entity.Device

/** A house's fittings; a tap toggles one between "0" (absent) and "1" (present). */
class DeviceAdapter : BaseQuickAdapter<Device, BaseViewHolder>(R.layout.item_info_type) {
    init {
        setOnItemClickListener { _, _, position ->
            data[position].flag = if (data[position].flag == "1") "0" else "1"
            notifyItemChanged(position)
        }
    }

    override fun convert(holder: BaseViewHolder, item: Device) {
        val view = holder.itemView as CheckedTextView
        view.text = item.name
        // Any flag other than "1" shows unchecked.
        view.isChecked = item.flag == "1"
    }
}
