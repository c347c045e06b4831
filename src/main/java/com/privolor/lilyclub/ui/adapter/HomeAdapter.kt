/*
 * Adapter for home story covers. Each row shows a story's name and cover image, and the shadow
 * view's top margin follows the shared scale field.
 */
package com.privolor.lilyclub.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.privolor.lilyclub.R
import com.privolor.lilyclub.bean.StoryData
import image.ImageLoader
import utils.Logger

/**
 * Shifts the shadow image down by a top margin of 100 pixels times scale.
 */
class HomeAdapter(context: Context) : AppAdapter<StoryData?>(context) {
    /**
     * Read at bind time, so a new value reaches visible rows only after they rebind. For example,
     * 1.5 gives a 150 pixel margin.
     */
    var scale = 1f

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val metrics = parent.context.resources.displayMetrics
        // viewType is ignored, so every row uses the same holder, and each creation logs the
        // screen density and size.
        Logger.log("HomeItemDensity", "createItem density=${metrics.density} dpi=${metrics.densityDpi} scaledDensity=${metrics.scaledDensity} widthPx=${metrics.widthPixels} heightPx=${metrics.heightPixels}")
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_home_louti_cover) {
        /** 封面预览 */
        private val imageView by lazy { findViewById<ImageView>(R.id.image_view) }

        /** 阴影图预览 */
        private val shadowView by lazy { findViewById<ImageView?>(R.id.shadowView) }

        /** 名字 */
        private val nameView by lazy { findViewById<TextView?>(R.id.nameView) }
        override fun bind(position: Int) {
            (shadowView?.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                params.topMargin = (100 * scale).toInt()
                shadowView?.layoutParams = params
            }
            // Items may be null, in which case the name and cover are passed on as null.
            val item = getItem(position)
            nameView?.text = item?.name

            imageView?.let { ImageLoader.load(it, item?.cover, R.color.placeholder_color) }
        }
    }
}
