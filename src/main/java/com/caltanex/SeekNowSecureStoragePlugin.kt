/*
 * Passes key/value calls from JavaScript to one SecureStorage instance along with the plugin's
 * context. Each call resolves on success and rejects when a parameter is missing or the storage
 * call throws. In setValue and getValue, exceptions are reported to Sentry, except that getValue
 * rejects an InvalidKeyException without reporting it.
 */
package com.caltanex

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.caltanex.nativeLayer.security.SecureStorage
import io.sentry.Sentry
import java.security.InvalidKeyException

@CapacitorPlugin(
    name = "SeekNowSecureStoragePlugin",
)
class SeekNowSecureStoragePlugin : Plugin() {
    /**
     * Created once per plugin instance and shared by all three calls.
     */
    private val secureStorage = SecureStorage()

    @PluginMethod
    fun setValue(call: PluginCall) {
        val key = call.getString("key")
        if (key == null) {
            call.reject("Parameter key is missing")
            return
        }
        val value = call.getString("value")
        if (value == null) {
            call.reject("Parameter value is missing")
            return
        }

        try {
            // Both key and value must be present before storage is touched; any exception thrown
            // while storing is reported to Sentry and rejected with its text.
            secureStorage.setValue(key, value, context)
            call.resolve()
        } catch (ex: Exception) {
            Sentry.captureException(ex)
            call.reject(ex.toString())
        }
    }

    @PluginMethod
    fun getValue(call: PluginCall) {
        val key = call.getString("key")
        if (key == null) {
            call.reject("Parameter key is missing")
            return
        }

        try {
            val value = secureStorage.getValue(key, context)
            val data = JSObject()
            data.put("value", value)
            call.resolve(data)
        } catch (ex: InvalidKeyException) {
            call.reject(ex.toString())
        } catch (ex: Exception) {
            Sentry.captureException(ex)
            call.reject("Other exception getting stored value", ex)
        }
    }

    @PluginMethod
    fun remove(call: PluginCall) {
        val key = call.getString("key")
        if (key == null) {
            call.reject("Parameter key is missing")
            return
        }
        secureStorage.removeKey(key, context)
        call.resolve()
    }
}
