package com.caltanex

import com.caltanex.stubs.Device
import com.caltanex.stubs.WebLayer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        Device.log = { println("LOG $it") }
        Device.start()
        Device.call("SeekNowPhotoPlugin", "getPhoto", JSONObject().put("sourceType", "library"))
        println("top=" + Device.top)
        Device.pick(File("examples/upload.txt"))
        println("top=" + Device.top + " finishing=" + Device.top.isFinishing)
        Device.settle(500)
        println(WebLayer.messages)
    }
}
