/*
 * Generic base adapter that keeps a list of items for a BaseAdapter and reports that list's size
 * as the item count. Subclasses supply view holders whose bind reads rows through getItem.
 */
package com.privolor.lilyclub.ui.adapter

import android.content.Context
import androidx.annotation.IntRange
import androidx.annotation.LayoutRes
import com.core.lib_base.base.adapter.BaseAdapter

/**
 * 应用泛型 Adapter 基类
 */
abstract class AppAdapter<T> constructor(context: Context) :
    BaseAdapter<AppAdapter<T>.AppViewHolder>(context) {
    private var items: MutableList<T> = ArrayList()
    private var spanCount = 1

    /**
     * The caller's list is kept itself, not copied, so a later call with null clears that same
     * list.
     */
    fun setData(data: MutableList<T>?) {
        if (data == null) {
            items.clear()
        } else {
            this.items = data
        }
        notifyDataSetChanged()
    }

    open fun getItem(@IntRange(from = 0) position: Int): T {
        return items[position]
    }

    override fun getItemCount(): Int {
        return dataCount
    }

    open val dataCount: Int
        get() = items.size

    inner class SimpleViewHolder protected constructor() : AppViewHolder(0) {
        override fun bind(position: Int) {

        }
    }

    abstract inner class AppViewHolder(@LayoutRes layoutRes: Int)
            : BaseViewHolder(layoutRes) {
    }
}
