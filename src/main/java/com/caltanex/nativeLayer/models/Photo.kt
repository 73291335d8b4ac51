/*
 * A photo's Uri and name, with a mutable isBad flag.
 */
package com.caltanex.nativeLayer.models

import android.net.Uri

data class Photo(
    val uri: Uri,
    val name: String,
    var isBad: Boolean = false
)
