/*
 * Exposes one bridge method that reports disk usage for a set of job ids, measured under the app's
 * internal files directory. The call first needs the storage-read permission; if it is missing,
 * Capacitor asks for it and sends the same call to permissionsCallback, which either rejects or
 * continues to the shared handler. The handler turns the jobIds array into strings and returns
 * each id mapped to the usage from DiskUsageCalculator.
 */
package com.caltanex

import android.Manifest
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.caltanex.nativeLayer.filesystem.DiskUsageCalculator

@CapacitorPlugin(
    name = "SeekNowFileMetaDataPlugin",
    permissions = [
        Permission(
            alias = "file",
            strings = [Manifest.permission.READ_EXTERNAL_STORAGE]
        )
    ]
)
class SeekNowFileMetaDataPlugin : Plugin() {
    private val filePermissionAlias = "file"

    @PluginMethod
    fun getDiskUsageByJobs(call: PluginCall) {
        if (getPermissionState(filePermissionAlias) !== PermissionState.GRANTED) {
            // The string must match the name of the @PermissionCallback method below, because
            // Capacitor looks that method up by name.
            requestPermissionForAlias(filePermissionAlias, call, "permissionsCallback")
            return
        }

        getDiskUsageByJobsHandler(call)
    }

    @PermissionCallback
    fun permissionsCallback(call: PluginCall) {
        if (getPermissionState(filePermissionAlias) !== PermissionState.GRANTED) {
            call.reject("Permission to read external storage is required.")
            return
        }

        getDiskUsageByJobsHandler(call)
    }

    private fun getDiskUsageByJobsHandler(call: PluginCall) {
        // A missing jobIds key gives the empty default array, which then fails the empty check
        // below. The elvis branch resolves with an empty object only if null still comes back.
        val jobIds = call.getArray("jobIds", JSArray()) ?: return call.resolve(JSObject())
        val jobIdStrings = mutableListOf<String>()

        // Non-blank strings are kept as they are and Ints are converted, while other values are
        // dropped. For example, ["12", 7, " ", 3.5, null] becomes ["12", "7"].
        for (i in 0 until jobIds.length()) {
            val jobId = jobIds[i]

            if (jobId is String && !jobId.isNullOrBlank()) {
                jobIdStrings.add(jobId)
            } else if (jobId is Int) {
                jobIdStrings.add(jobId.toString())
            }
        }

        if (jobIdStrings.isEmpty()) {
            return call.reject("Parameter jobIds is empty after coercion from String/Int to String");
        }

        val usageByJobs = DiskUsageCalculator.getDiskUsageOfJobs(bridge.context.filesDir, jobIdStrings)
        val response = JSObject()

        // Each map entry becomes one key of the response, the job id mapped to its usage value.
        for (usage in usageByJobs) {
            response.put(usage.key, usage.value)
        }

        call.resolve(response)
    }
}
