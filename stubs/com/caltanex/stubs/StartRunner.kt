package com.caltanex.stubs

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: runs the app in Robolectric and plays a file of lines in order (see README). A call
 * line is posted to the bridge as the web layer posts it; a {"device": ...} line is an event of
 * the device or its user. "{server}" in a line stands for the stub server's address, "{dir}"
 * for the folder of the calls file and "{path}" for the path in the latest answer that had one.
 * Prints one line for each thing that comes back or shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartRunner {
    @Test
    fun run() {
        val file = File(System.getProperty("calls") ?: error("give the calls file with -Dcalls=<file>"))
        val server = StubServer { println(it) }
        Device.log = { println(it) }
        val lines = file.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map {
            it.replace("{server}", server.url).replace("{dir}", file.absoluteFile.parent)
        }
        val start = lines.firstOrNull()?.let(::JSONObject)?.takeIf { it.optString("device") == "start" }
        Device.start(
            granted = start?.optJSONArray("granted")?.let { a -> List(a.length()) { a.getString(it) } }
                ?: listOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"),
            screenLock = start?.optBoolean("screenLock", true) ?: true,
            online = start?.optBoolean("online", true) ?: true,
        )
        for (text in lines.drop(if (start != null) 1 else 0)) {
            val line = JSONObject(WebLayer.latestPath?.let { text.replace("{path}", it) } ?: text)
            println("> $line")
            when (line.optString("device")) {
                "" -> {
                    val method = line.getString("methodName")
                    val id = Device.call(line.getString("pluginId"), method, line.optJSONObject("options") ?: JSONObject())
                    if (method != "addListener") Device.waitFor(3000) { WebLayer.answer(id) != null }
                }
                "position" -> Device.position(line.getDouble("latitude"), line.getDouble("longitude"))
                "heading" -> Device.heading(line.getDouble("degrees"))
                "camera" -> Cameras.scene = File(line.getString("sees"))
                "network" -> Device.setOnline(line.getBoolean("online")).also { Device.settle() }
                "tap" -> if (line.has("dialogButton")) Device.tapDialogButton(line.getString("dialogButton")) else Device.tap(line.getString("id"))
                "back" -> Device.back()
                "permissions" -> Device.answerPermissions(line.getBoolean("grant"))
                "pick" -> Device.pick(line.optString("file").takeIf { it.isNotEmpty() }?.let { File(it) })
                "wait" -> Device.settle(line.optLong("millis", 1000))
                else -> println("unknown device event: $line")
            }
        }
        server.stop()
    }
}
