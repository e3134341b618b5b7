package uts.sdk.modules.xlbNativeWebrtc

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import host.ConsoleHost
import io.dcloud.uts.UTSCallback
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class NativeWebRtcViewerTest : Page() {
  private val payloads = mutableListOf<String>()
  private val callback = object : UTSCallback() {
    override fun invoke(vararg args: Any?): Any? = payloads.add(args[0] as String)
  }
  private val answer = "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=sendonly\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:1\r\na=sendonly\r\n"

  private fun events(): List<JSONObject> {
    idleFor(50)
    val array = JSONArray(drainNativeWebRtcEventsByJs())
    return (0 until array.length()).map { array.getJSONObject(it) }
  }

  private fun negotiate(type: String) {
    createNativeWebRtcOfferByJs()
    events()
    val offer = JSONObject(takeNativeWebRtcOfferByJs())
    assertEquals("offer", offer.getString("type"))
    assertEquals("", takeNativeWebRtcOfferByJs())
    setNativeWebRtcAnswerByJs(type, answer)
    addNativeWebRtcCandidateByJs("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host")
  }

  @Test
  fun negotiatesTheClassroomVideo() {
    assertTrue(startNativeWebRtcByJs(0, 0, 320, 180, callback))
    assertTrue(events().any { it.getString("type") == "ready" })
    val ready = payloads.map { JSONObject(it) }.first { it.getString("type") == "ready" }
    assertEquals(listOf("ready", "原生 WebRTC 播放器已就绪", "", 0), listOf("type", "value1", "value2", "index").map { ready.get(it) })
    negotiate("")
    assertTrue(events().any { it.getString("type") == "connected" })
  }

  @Test
  fun overlaySitsOverThePage() {
    val content = activity.findViewById<FrameLayout>(android.R.id.content)
    content.addView(ConsoleHost.PageWebView(activity), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600).apply { topMargin = 60 })
    idleFor(50)
    assertTrue(startNativeWebRtcByJs(10, 20, 100, 50, callback))
    idleFor(50)
    val overlay = content.getChildAt(1) as FrameLayout
    fun bounds() = (overlay.layoutParams as FrameLayout.LayoutParams).run { listOf(leftMargin, topMargin, width, height) }
    assertEquals(listOf(20, 100, 200, 100), bounds())
    moveNativeWebRtcByJs(0, 5, 150, 60)
    idleFor(50)
    assertEquals(listOf(0, 70, 300, 120), bounds())
    hideNativeWebRtcByJs()
    idleFor(50)
    assertEquals(View.GONE, overlay.visibility)
    showNativeWebRtcByJs()
    updateNativeWebRtcStatusByJs("教室已下课")
    val (status, fullscreen, mute) = listOf(1, 2, 3).map { overlay.getChildAt(it) as TextView }
    assertTrue(events().any { it.getString("type") == "status" && it.getString("value1") == "教室已下课" })
    assertEquals(listOf(View.VISIBLE, "教室已下课"), listOf(overlay.visibility, status.text))
    fullscreen.performClick()
    assertEquals(listOf(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, "退"), overlay.layoutParams.run { listOf(width, height, fullscreen.text) })
    fullscreen.performClick()
    assertEquals(listOf(0, 70, 300, 120), bounds())
    mute.performClick()
    assertEquals(listOf("未收到教室声音，请检查教室麦克风", "静"), listOf(status.text, mute.text))
    negotiate("answer")
    events()
    mute.performClick()
    assertEquals("声", mute.text)
    stopNativeWebRtcByJs()
    idleFor(50)
    assertNull(overlay.parent)
    assertNull(nativeRtcCallback)
  }
}
