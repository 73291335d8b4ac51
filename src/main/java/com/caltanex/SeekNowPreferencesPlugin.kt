/*
 * Stores string key/value pairs from JavaScript in a private SharedPreferences file named by
 * groupName, which configure sets. get, set and remove each open the file under the current name,
 * so calls made before configure use the initial groupName.
 */
package com.caltanex

import android.content.Context
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(
    name = "SeekNowPreferencesPlugin",
)
class SeekNowPreferencesPlugin : Plugin() {
    var groupName = ""

    @PluginMethod
    fun configure(call: PluginCall) {
        // A missing group yields the "" default, so calling configure without a group puts
        // groupName back to its initial value.
        call.getString("group", "")?.let { groupName = it }
        call.resolve()
    }

    @PluginMethod
    fun get(call: PluginCall) {
        val key = call.getString("key")
        if (key == null) {
            call.reject("Must provide a key")
            return
        }

        val preferences =
            this.activity.getSharedPreferences(groupName, Context.MODE_PRIVATE)
        // A missing key reads as "", and a blank stored value such as "  " is also sent as
        // JSObject.NULL, so JavaScript cannot tell an unset key from a blank one.
        val value = preferences.getString(key, "")

        val result = JSObject()
        result.put("value", if (value == null) null else value.ifBlank { JSObject.NULL })
        call.resolve(result)
    }

    @PluginMethod
    fun set(call: PluginCall) {
        val key = call.getString("key")
        if (key == null) {
            call.reject("Must provide a key")
            return
        }

        // An absent value is stored as "", which get later reports as null.
        val value = call.getString("value", "")
        val prefs =
            this.activity.getSharedPreferences(
                groupName,
                Context.MODE_PRIVATE,
            )

        val editor = prefs.edit()
        editor.putString(key, value)
        // apply queues the disk write and returns at once; later reads through SharedPreferences
        // already see the new value.
        editor.apply()

        call.resolve()
    }

    @PluginMethod
    fun remove(call: PluginCall) {
        val key = call.getString("key")
        if (key == null) {
            call.reject("Must provide a key")
            return
        }

        val prefs =
            this.activity.getSharedPreferences(groupName, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.remove(key)
        editor.apply()

        call.resolve()
    }
}
