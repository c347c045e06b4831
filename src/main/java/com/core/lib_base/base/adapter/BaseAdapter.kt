/*
 * Lets adapters declare holders as inner classes that inflate a layout and bind by position. The
 * adapter remembers its RecyclerView between attach and detach, so holders can use it as the
 * inflation parent and pass it to the click listener.
 */
package com.core.lib_base.base.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView adapter base: view holders inflate their own layout and bind by position; a click
 * on an item goes to the item click listener.
 */
abstract class BaseAdapter<VH : BaseAdapter<VH>.BaseViewHolder>(private val context: Context) :
    RecyclerView.Adapter<VH>() {

    /**
     * Null before attachment and after detachment, and the click listener then receives null.
     */
    private var recyclerView: RecyclerView? = null

    private var itemClickListener: OnItemClickListener? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(position)
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener
    }

    abstract inner class BaseViewHolder(@LayoutRes layoutRes: Int) : RecyclerView.ViewHolder(
        LayoutInflater.from(context).inflate(layoutRes, recyclerView, false)
    ) {
        init {
            itemView.setOnClickListener {
                // Listener and position are read at click time. A listener set later therefore
                // applies to existing holders, and a holder being removed may report
                // RecyclerView.NO_POSITION.
                itemClickListener?.onItemClick(recyclerView, itemView, bindingAdapterPosition)
            }
        }

        @Suppress("UNCHECKED_CAST")
        fun <V : View?> findViewById(@IdRes id: Int): V = itemView.findViewById<View>(id) as V

        abstract fun bind(position: Int)
    }

    interface OnItemClickListener {
        fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int)
    }
}
