/*
 * Pairs an action with the task it applies to. The task may be null.
 */
package com.caltanex.nativeLayer.uploading

data class UploadInstruction(
        val task: UploadTask?,
        val action: Action
)
{
    enum class Action
    {
        WAIT,
        UPLOAD,
        CANCEL
    }
}
