/*
 * Pairs each camera option with a string key held in value, such as quality or showGrid.
 */
package com.caltanex.nativeLayer.models

enum class Parameters(val value: String) {
    QUALITY("quality"),
    IMAGE_TYPE("imageType"),
    TARGET_WIDTH("targetWidth"),
    TARGET_HEIGHT("targetHeight"),
    PREFERRED_ORIENTATION("preferredOrientation"),
    GRID("showGrid")
}
