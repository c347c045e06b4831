package com.privolor.lilyclub.widget.appUpdate.updateV2

/**
 * The version reply's data: the latest version name the server offers.
 */
data class VersionData(val version: String?)
