package com.caltanex.stubs

import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Stand-in for the app's JavaScript: posts calls to the bridge's `androidBridge` interface as
 * Capacitor's JavaScript does, and keeps every message that the bridge sends back to it.
 */
object WebLayer {
    /** What came back, in order: the objects passed to window.Capacitor.fromNative. */
    val messages = mutableListOf<JSONObject>()
    private var nextCallbackId = 1

    fun post(webView: WebView, pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        val callbackId = (nextCallbackId++).toString()
        val message = JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options)
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        return callbackId
    }

    /** The latest message for a call, or null while it has none. */
    fun answer(callbackId: String): JSONObject? = messages.lastOrNull { it.optString("callbackId") == callbackId }

    /** The `path` in the data of the latest answer that had one: what the JavaScript hands to its next call. */
    val latestPath: String?
        get() = messages.lastOrNull { it.optJSONObject("data")?.has("path") == true }?.getJSONObject("data")?.getString("path")

    fun reset() {
        messages.clear()
        nextCallbackId = 1
    }

    internal fun received(script: String) {
        val prefix = "window.Capacitor.fromNative("
        if (script.startsWith(prefix)) messages += JSONObject(script.removePrefix(prefix).removeSuffix(")"))
    }
}

/** Hands what the bridge evaluates in the web view to the WebLayer. */
@Implements(WebView::class)
class ShadowRecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        WebLayer.received(script)
    }
}
