// Stand-in for AndroidAutoSize's AutoSizeCompat: sets a Resources' density so the screen spans the design size in dp.
package me.jessyan.autosize

import android.content.res.Resources
import android.util.DisplayMetrics
import me.jessyan.autosize.internal.CustomAdapt

object AutoSizeCompat {
    /** The app's design width in dp, used by screens that name none. */
    private const val DESIGN_WIDTH_IN_DP = 812f

    @JvmStatic
    fun autoConvertDensityOfGlobal(resources: Resources) {
        // Always scales by width against a fixed 812 dp design width, whereas AndroidAutoSize
        // takes both the side and the design size from AutoSizeConfig.
        convert(resources, DESIGN_WIDTH_IN_DP, true)
    }

    @JvmStatic
    fun autoConvertDensityOfCustomAdapt(resources: Resources, customAdapt: CustomAdapt) {
        convert(resources, customAdapt.getSizeInDp(), customAdapt.isBaseOnWidth())
    }

    private fun convert(resources: Resources, sizeInDp: Float, baseOnWidth: Boolean) {
        val config = AutoSizeConfig.getInstance()
        val metrics = resources.displayMetrics
        val density = (if (baseOnWidth) config.screenWidth else config.screenHeight) / sizeInDp
        metrics.density = density
        // Text keeps the user's font scale on top of the new density.
        metrics.scaledDensity = density * resources.configuration.fontScale
        metrics.densityDpi = (density * DisplayMetrics.DENSITY_DEFAULT).toInt()
    }
}
