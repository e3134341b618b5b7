package uts.sdk.modules.xlbNativeWebrtc

import android.Manifest
import android.app.Activity
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreProvider
import stubs.VoiceGateway

/** The page as uni-app hosts it: an Activity set as UTSAndroid.uniActivity, with the gateway replacement beside it. */
abstract class Page {
  lateinit var activity: Activity
  val console = CopyOnWriteArrayList<String>()
  val gateway by lazy {
    VoiceGateway(JSONObject(File("stubs/host/stubs/voice-gateway.json").readText()).put("port", 0), console::add).apply { start(); started.await() }
  }

  @Before
  fun openPage() {
    AndroidKeyStoreProvider.register()
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    UTSAndroid.uniActivity = activity
  }

  @After
  fun closePage() {
    NativeVoiceSession.end()
    stopNativeIncomingVoiceByJs()
    idle()
    if (console.isNotEmpty() || gateway.connections.isNotEmpty()) gateway.stop()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Runs the main looper until the condition holds, as network callbacks arrive. */
  fun until(what: String, condition: () -> Boolean) {
    repeat(400) {
      idle()
      if (condition()) return
      Thread.sleep(10)
    }
    fail("never: $what")
  }

  fun session(): JSONObject = JSONObject(nativeVoiceSessionSnapshotByJs())

  fun heard(action: String) = console.any { it.startsWith("classroom hears") && it.contains("\"action\":\"$action\"") }

  fun config(vararg pairs: Pair<String, Any>) = JSONObject().put("url", gateway.url).put("token", "teacher-token").put("classId", "1001").apply { pairs.forEach { put(it.first, it.second) } }.toString()
}
