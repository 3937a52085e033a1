/*
 * Draws each room as its number on a tile, using the contract background only when isHasContract
 * was set on the House before the list was shown.
 */
package com.lorvivan.com.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorvivan.com.R
import com.lorvivan.com.db.House

/** Room numbers; a room with a contract has its own colour. */
class Room1Adapter : BaseQuickAdapter<House, BaseViewHolder>(R.layout.item_room) {
    override fun convert(holder: BaseViewHolder, item: House) {
        holder.setText(R.id.tv_num, item.number)
            .setBackgroundResource(R.id.tv_num, if (item.isHasContract) R.drawable.sp_room1 else R.drawable.sp_room)
    }
}
