/*
 * Records a message under a category as a Sentry breadcrumb.
 */
package com.caltanex.nativeLayer.helpers

import io.sentry.Sentry

fun captureSentryBreadcrumb(message: String, category: String) {
    Sentry.addBreadcrumb(message, category)
}
