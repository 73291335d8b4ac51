/*
 * A ViewModel holding flash, zoom, preview, orientation and captured photo Uri across
 * configuration changes.
 */
package com.caltanex.nativeLayer.models

import android.net.Uri
import androidx.lifecycle.ViewModel

class CameraState : ViewModel() {

    var flashSetting: Int = 0

   var zoomSetting: Int = 0

    var showingPreview: Boolean = false

    var photoUri: Uri? = null

    var isLandscape: Boolean = false
}
