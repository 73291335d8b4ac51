package com.caltanex.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.appcompat.app.AlertDialog
import com.caltanex.MainActivity
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.time.Duration

/**
 * Stand-in for the device and its user, and for Android's part: starts the app as Android does,
 * starts the services it asks for, opens the screens it starts for a result and hands their
 * results back, answers permission requests and the system photo picker, and switches the
 * network. `log` gets one line for each thing a user would see happen.
 */
object Device {
    lateinit var app: Application
    lateinit var main: ActivityController<MainActivity>
    val services = mutableListOf<ServiceController<out Service>>()
    var log: (String) -> Unit = {}

    private class Screen(val controller: ActivityController<out Activity>, val opener: Activity, val request: IntentForResult)
    private val screens = mutableListOf<Screen>()
    private var systemRequest: Pair<Activity, IntentForResult>? = null
    private val openedForResult = mutableListOf<Intent>()
    private val seen = mutableSetOf<Any>()

    /** The app's start from the launcher, with the device in the given state. */
    fun start(
        granted: List<String> = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        screenLock: Boolean = true,
        online: Boolean = true,
    ): MainActivity {
        app = RuntimeEnvironment.getApplication()
        services.clear(); screens.clear(); seen.clear(); systemRequest = null; openedForResult.clear()
        AndroidKeyStore.install()
        PlayServices.reset(app)
        WebLayer.reset()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.6099.0"
        })
        shadowOf(app).grantPermissions(*granted.toTypedArray())
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(screenLock)
        Cameras.install(app)
        shadowOf(app.getSystemService(SensorManager::class.java)).apply {
            addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
            addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        }
        setOnline(online)
        FirebaseApp.initializeApp(app) // what FirebaseInitProvider does at the app's start
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return main.get()
    }

    /** The app's process ends: its screens and services are torn down as Android does. */
    fun stop() {
        services.forEach { it.destroy() }
        screens.reversed().forEach { it.controller.pause().stop().destroy() }
        main.pause().stop().destroy()
        settle(50)
    }

    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        val callbackId = WebLayer.post(main.get().bridge.webView, pluginId, methodName, options)
        settle()
        return callbackId
    }

    /** The screen on top: the last one opened, else the main activity. */
    val top: Activity get() = screens.lastOrNull()?.controller?.get() ?: main.get()

    /** A finger's tap on a view by its id name: only a view that is shown and enabled takes it. */
    fun tap(idName: String) {
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        press(top.findViewById(id), idName)
    }

    /** A tap on a button of the dialog on screen: "positive" or "negative". */
    fun tapDialogButton(which: String) {
        val dialog = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        press(dialog?.getButton(if (which == "positive") AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE), "$which button")
    }

    private fun press(view: android.view.View?, name: String) {
        if (view != null && view.isShown && view.isEnabled) view.performClick() else log("not on screen: $name")
        settle()
    }

    fun back() {
        (top as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        settle()
    }

    /** The user's answer to the last permission request. */
    fun answerPermissions(grant: Boolean) {
        val activity = top
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val results = IntArray(request.requestedPermissions.size) {
            if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        val answer = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        ReflectionHelpers.callInstanceMethod<Unit>(
            activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode),
            ClassParameter.from(Intent::class.java, answer),
        )
        settle()
    }

    /** The system photo picker's answer: the file picked, or none. */
    fun pick(file: File?) {
        val (activity, request) = systemRequest ?: return
        systemRequest = null
        if (file == null) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        } else {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        settle()
    }

    fun position(latitude: Double, longitude: Double) {
        PlayServices.reportPosition(Location("fused").apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        settle()
    }

    /** The device lies flat facing the given compass heading: its accelerometer and magnetometer say so. */
    fun heading(degrees: Double) {
        val angle = Math.toRadians(degrees)
        val readings = mapOf(
            Sensor.TYPE_ACCELEROMETER to floatArrayOf(0f, 0f, 9.81f),
            // 30 µT towards magnetic north in the screen's plane, 40 µT into the ground.
            Sensor.TYPE_MAGNETIC_FIELD to floatArrayOf((-30 * Math.sin(angle)).toFloat(), (30 * Math.cos(angle)).toFloat(), -40f),
        )
        for ((type, values) in readings) sense(type, values)
        settle()
    }

    /** One reading of the given sensor, heard by every listener registered for it. */
    fun sense(type: Int, values: FloatArray) {
        val sensors = app.getSystemService(SensorManager::class.java)
        val sensor = sensors.getDefaultSensor(type)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor)
    }

    /** Android brings a killed sticky service back: a new instance, started with a null intent. */
    fun restartSticky(type: Class<out Service>): Service {
        val controller = Robolectric.buildService(type).create()
        controller.get().onStartCommand(null, 0, services.size + 1)
        services += controller
        return controller.get()
    }

    /** Wi-Fi with internet, or no network; the registered callbacks hear of it as Android tells them. */
    fun setOnline(online: Boolean) {
        val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(1)
        if (online) {
            val info = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            )
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            manager.addNetwork(network, info)
            manager.setActiveNetworkInfo(info)
            manager.setNetworkCapabilities(network, capabilities)
            manager.networkCallbacks.forEach { it.onAvailable(network); it.onCapabilitiesChanged(network, capabilities) }
        } else {
            manager.clearAllNetworks()
            manager.setActiveNetworkInfo(null)
            manager.networkCallbacks.forEach { it.onLost(network) }
        }
    }

    /** Runs the main thread and Android's part for a while, as the device would. */
    fun settle(millis: Long = 250) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            androidsPart()
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    /** Settles until the condition holds, for at most the given time. */
    fun waitFor(millis: Long = 10000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            settle(50)
        }
        return true
    }

    private fun androidsPart() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            log("service started: ${type.simpleName}")
            services += Robolectric.buildService(type, intent).create().startCommand(0, services.size + 1)
        }
        // Android keeps one list of started activities; the one on top started them.
        while (true) open(top, shadowOf(top).nextStartedActivityForResult ?: break)
        while (true) {
            val started = shadowOf(top).nextStartedActivity ?: break
            // A start for a result is also kept among all starts.
            val opened = openedForResult.indexOfFirst { it.filterEquals(started) }
            if (opened >= 0) openedForResult.removeAt(opened) else log("activity opened: ${started.action ?: started.component?.className}")
        }
        screens.filter { it.controller.get().isFinishing }.forEach { screen ->
            screens.remove(screen)
            val shadow = shadowOf(screen.controller.get())
            screen.controller.pause().stop().destroy()
            shadowOf(screen.opener).receiveResult(screen.request.intent, shadow.resultCode, shadow.resultIntent)
        }
        report()
    }

    private fun open(opener: Activity, request: IntentForResult) {
        openedForResult += request.intent
        val component = request.intent.component
        if (component == null || component.packageName != app.packageName) {
            log("activity opened: ${request.intent.action}")
            systemRequest = opener to request
            return
        }
        log("activity opened: ${component.shortClassName.substringAfterLast('.')}")
        val type = Class.forName(component.className).asSubclass(Activity::class.java)
        screens += Screen(Robolectric.buildActivity(type, request.intent).setup(), opener, request)
    }

    private fun report() {
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && seen.add(it) }?.let { dialog ->
            val alert = dialog as AlertDialog
            val buttons = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)
                .mapNotNull { alert.getButton(it)?.takeIf { button -> button.visibility == android.view.View.VISIBLE }?.text }
            val title = alert.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text
            log("dialog: $title [${buttons.joinToString(", ")}]")
        }
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        manager.allNotifications.filter { seen.add(it) }.forEach { notification ->
            val extras = notification.extras
            log("notification: ${extras.getCharSequence("android.title")} — ${extras.getCharSequence("android.text")}")
        }
        WebLayer.messages.filter { seen.add(it) }.forEach { log("web: $it") }
    }
}
