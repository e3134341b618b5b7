package uts.sdk.modules.xlbNativeWebrtc

import android.app.Activity
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeWebRtcViewerTest {
  private val payloads = mutableListOf<String>()
  private val callback = object : UTSCallback() {
    override fun invoke(vararg args: Any?): Any? = payloads.add(args[0] as String)
  }

  @Before
  fun page() {
    UTSAndroid.uniActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
  }

  @After
  fun close() {
    stopNativeWebRtcByJs()
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun events(): List<JSONObject> {
    shadowOf(Looper.getMainLooper()).idle()
    val array = JSONArray(drainNativeWebRtcEventsByJs())
    return (0 until array.length()).map { array.getJSONObject(it) }
  }

  @Test
  fun negotiatesTheClassroomVideo() {
    assertTrue(startNativeWebRtcByJs(0, 0, 320, 180, callback))
    assertTrue(events().any { it.getString("type") == "ready" })
    val ready = payloads.map { JSONObject(it) }.first { it.getString("type") == "ready" }
    assertEquals(listOf("ready", "原生 WebRTC 播放器已就绪", "", 0), listOf("type", "value1", "value2", "index").map { ready.get(it) })
    createNativeWebRtcOfferByJs()
    events()
    val offer = JSONObject(takeNativeWebRtcOfferByJs())
    assertEquals("offer", offer.getString("type"))
    assertEquals("", takeNativeWebRtcOfferByJs())
    val answer = offer.getString("sdp").replace("a=recvonly", "a=sendonly")
    setNativeWebRtcAnswerByJs("answer", answer)
    addNativeWebRtcCandidateByJs("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host")
    assertTrue(events().any { it.getString("type") == "connected" })
  }
}
