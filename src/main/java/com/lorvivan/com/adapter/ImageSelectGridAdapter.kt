/*
 * A grid of picture thumbnails with an optional add tile at the end. The screen hands over its
 * path list with setSelectList or update and keeps using it, so a delete here shows up in the
 * screen's list too. Add taps and deletes go back through OnAddPicClickListener.
 */
package com.lorvivan.com.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lorvivan.com.R
import com.scrb.baselib.util.CameraUtil

/**
 * The screen's picture paths, then an add tile while fewer than the maximum are shown. The list is
 * the screen's own: a delete tells onDel first, then removes the path from it.
 */
@SuppressLint("NotifyDataSetChanged")
class ImageSelectGridAdapter(private val context: Context, private val listener: OnAddPicClickListener) :
    RecyclerView.Adapter<ImageSelectGridAdapter.Holder>() {
    /**
     * Shared with the screen, not copied. The out projection still allows removeAt, because
     * removeAt takes an index rather than an element.
     */
    private var list: MutableList<out String?> = ArrayList()
    private var selectMax = 9
    private var editable = true

    fun setSelectList(list: MutableList<out String?>) {
        this.list = list
        notifyDataSetChanged()
    }

    fun update(list: MutableList<out String?>) = setSelectList(list)

    /**
     * setSelectMax and setEnabled do not refresh the grid; they take effect at the next bind, for
     * example after setSelectList.
     */
    fun setSelectMax(max: Int) {
        selectMax = max
    }

    /** False shows the pictures only: no add tile, no delete. */
    fun setEnabled(enabled: Boolean) {
        editable = enabled
    }

    /**
     * Example: 3 paths, max 9 and editable give 4 items, the last being the add tile. 9 paths give
     * 9 items and no add tile.
     */
    override fun getItemCount() = if (editable && list.size < selectMax) list.size + 1 else list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_image, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val isAdd = position == list.size
        holder.add.visibility = if (isAdd) View.VISIBLE else View.GONE
        holder.del.visibility = if (editable && !isAdd) View.VISIBLE else View.GONE
        if (isAdd) {
            holder.pic.setImageResource(R.drawable.ic_add)
            holder.pic.setOnClickListener { listener.onAddPicClick() }
        } else {
            CameraUtil.ENGINE.loadImage(context, list[position]!!, holder.pic)
            holder.pic.setOnClickListener(null)
        }
        holder.del.setOnClickListener {
            // Reads the holder's current position at click time, since earlier deletes shift the
            // positions that were bound before.
            val index = holder.adapterPosition
            listener.onDel(index)
            list.removeAt(index)
            notifyDataSetChanged()
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val pic: ImageView = view.findViewById(R.id.iv_pic)
        val add: View = view.findViewById(R.id.tv_add)
        val del: View = view.findViewById(R.id.iv_del)
    }

    interface OnAddPicClickListener {
        fun onAddPicClick()

        fun onDel(position: Int)
    }
}
