// Stand-in for AndroidAutoSize's CustomAdapt: a screen that names its own design size.
package me.jessyan.autosize.internal

interface CustomAdapt {
    /** true: the screen width counts as getSizeInDp() dp; false: the screen height does. */
    fun isBaseOnWidth(): Boolean

    /** The design size in dp along the side that isBaseOnWidth() picks. */
    fun getSizeInDp(): Float
}
