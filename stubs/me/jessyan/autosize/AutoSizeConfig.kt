// Stand-in for AndroidAutoSize's AutoSizeConfig: the screen size in pixels that density adaptation scales to.
package me.jessyan.autosize

class AutoSizeConfig private constructor() {
    /**
     * Both sizes stay 0 until some code sets them, unlike AndroidAutoSize, which fills in the
     * device screen size itself when it starts.
     */
    var screenWidth = 0
    var screenHeight = 0

    companion object {
        private val instance = AutoSizeConfig()

        @JvmStatic
        fun getInstance(): AutoSizeConfig = instance
    }
}
