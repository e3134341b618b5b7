package uts.sdk.modules.xlbNativeWebrtc

import android.Manifest
import android.content.Context
import android.media.AudioManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.AudioTrack

@RunWith(RobolectricTestRunner::class)
class NativeVoiceCallTest : Page() {
  private val candidate = JSONObject().put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0).toString()
  private val answer = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\n"
  private val audio by lazy { activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

  private fun events(): List<Pair<String, String>> {
    idle()
    val array = JSONArray(drainNativeVoiceEventsByJs())
    return (0 until array.length()).map { array.getJSONObject(it).let { event -> event.getString("type") to event.getString("value") } }
  }

  private fun track() = NativeVoiceCall::class.java.getDeclaredField("track").run { isAccessible = true; get(null) as AudioTrack }

  @Test
  fun talksWithTheClassroom() {
    audio.mode = AudioManager.MODE_RINGTONE
    audio.isSpeakerphoneOn = true
    val servers = """[{"urls":["stun:127.0.0.1:3478","turn:127.0.0.1:3478"],"username":"u","credential":"c"},{"urls":"stun:127.0.0.1:3479"}]"""
    assertTrue(startNativeVoiceCallByJs(servers))
    assertEquals(listOf("ready" to ""), events())
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    createNativeVoiceOfferByJs()
    assertTrue(events().any { it.first == "offer" && it.second.contains("m=audio") })
    setNativeVoiceAnswerByJs(answer)
    addNativeVoiceCandidateByJs(candidate)
    assertTrue(events().contains("state" to "connected"))
    muteNativeVoiceByJs(true)
    speakerNativeVoiceByJs(false)
    idle()
    assertFalse(track().enabled())
    assertFalse(audio.isSpeakerphoneOn)
    addNativeVoiceCandidateByJs("not json")
    assertEquals(listOf("error" to "无效网络候选"), events())
    stopNativeVoiceCallByJs()
    idle()
    assertEquals(listOf(AudioManager.MODE_RINGTONE, true), listOf(audio.mode, audio.isSpeakerphoneOn))
  }

  @Test
  fun needsTheMicrophone() {
    shadowOf(activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
    assertFalse(startNativeVoiceCallByJs("[]"))
  }

  @Test
  fun buffersCandidatesUntilTheAnswer() {
    assertTrue(startNativeVoiceCallByJs("[]"))
    createNativeVoiceOfferByJs()
    repeat(101) { addNativeVoiceCandidateByJs(candidate) }
    idle()
    assertEquals(100, NativeVoiceCall.pending.size)
    assertFalse(events().any { it.first == "state" })
    setNativeVoiceAnswerByJs(answer)
    assertTrue(events().contains("state" to "connected"))
    assertTrue(NativeVoiceCall.pending.isEmpty())
  }

  @Test
  fun keepsTheNewest200Events() {
    repeat(205) { NativeVoiceCall.emit("error", "$it") }
    val kept = events()
    assertEquals(200, kept.size)
    assertEquals("5", kept.first().second)
  }

  @Test
  fun stopBeforeSetupCancelsIt() {
    assertTrue(startNativeVoiceCallByJs("[]"))
    stopNativeVoiceCallByJs()
    assertEquals(emptyList<Pair<String, String>>(), events())
  }
}
