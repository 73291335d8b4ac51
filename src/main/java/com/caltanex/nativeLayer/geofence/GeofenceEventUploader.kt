package com.caltanex.nativeLayer.geofence

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import java.io.IOException

/**
 * POSTs geofence events to the API server. The request runs on OkHttp's own threads, so the
 * caller is never blocked; callback gets true only for a 2xx answer.
 */
class GeofenceEventUploader(private val client: OkHttpClient = OkHttpClient()) {

    fun uploadEvents(events: List<GeofenceEvent>, apiServer: String, token: String, callback: (Boolean) -> Unit) {
        val body = JSONArray(events.map { it.toJsonObject() }).toString()
        val request = try {
            Request.Builder()
                .url(apiServer)
                .header("Authorization", "Bearer $token")
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
        } catch (e: IllegalArgumentException) {
            callback(false)
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback(false)

            override fun onResponse(call: Call, response: Response) {
                response.use { callback(it.isSuccessful) }
            }
        })
    }
}
