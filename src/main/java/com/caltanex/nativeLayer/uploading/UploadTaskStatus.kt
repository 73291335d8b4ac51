/*
 * Lists the lifecycle states of an upload task, each paired with an integer value.
 */
package com.caltanex.nativeLayer.uploading

enum class UploadTaskStatus(val value: Int) {
    NOT_INITIALIZED(0),
    READY(1),
    QUEUED(2),
    PENDING(3),
    IN_PROGRESS(4),
    COMPLETE(5),
    FAILED(6),
    RETRY(7),
    CANCELLED(8);
}
