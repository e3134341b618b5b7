package uts.sdk.modules.xlbNativeWebrtc

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeVoiceSessionTest : Page() {
  private fun talking() = session().getString("status") == "通话中" && session().getLong("connectedAt") > 0

  /** Begins an outgoing call, runs its service and lets the classroom accept it; answers it too when asked. */
  private fun outgoingCall(answer: Boolean): String {
    assertTrue(beginNativeVoiceSessionByJs(config()))
    startedService<NativeVoiceService>()
    until("ringing") { session().getString("status") == "等待教室接听…" }
    val callId = session().getString("callId")
    gateway.command("accept $callId")
    until("offer") { console.any { it.contains("\"offer\"") && it.contains(callId) } }
    if (answer) {
      gateway.command("answer $callId")
      gateway.command("candidate $callId")
      until("talking") { talking() }
    }
    return callId
  }

  @Test
  fun callsTheClassroomThroughTheGateway() {
    assertFalse(beginNativeVoiceSessionByJs(config("token" to " ")))
    assertEquals("MISSING_LOGIN", nativeVoiceSessionFailureByJs())
    outgoingCall(answer = true)
    endNativeVoiceSessionByJs()
    until("end") { heard("ended", "hangup") }
    assertTrue(session().getBoolean("ended"))
  }

  @Test
  fun answersTheClassroomsCall() {
    val callId = classroomCalls("1001")
    assertTrue(beginNativeVoiceSessionByJs(config("incoming" to true, "callId" to callId)))
    acceptNativeVoiceSessionByJs()
    startedService<NativeVoiceService>()
    until("accepted") { heard("accept") && session().getBoolean("engineStarted") }
    assertTrue(session().getBoolean("accepted"))
  }

  @Test
  fun notificationHangUpEndsTheCall() {
    outgoingCall(answer = true)
    startedService<NativeVoiceService>(Intent(activity, NativeVoiceService::class.java).setAction("hangup"))
    until("end") { heard("ended", "hangup") }
    assertEquals("已挂断", session().getString("status"))
  }

  @Test
  fun beginRefusesWhatItCannotCall() {
    val refusals = mapOf(
      "INVALID_GATEWAY" to config("url" to "ws://10.0.0.1:80/voice"),
      "MISSING_LOGIN" to config("token" to ""),
      "INVALID_CLASS_ID" to config("classId" to "1a"),
      "INVALID_STUDENT" to config("studentId" to "x"),
      "INVALID_INCOMING_CALL" to config("incoming" to true, "callId" to "1"),
      "OUTGOING_HAS_CALL_ID" to config("callId" to "c"))
    refusals.forEach { (code, config) -> assertFalse(code, beginNativeVoiceSessionByJs(config)); assertEquals(code, nativeVoiceSessionFailureByJs()) }
    val incoming = config("incoming" to true, "callId" to "0123456789abcdef0123456789abcdef0123")
    assertTrue(beginNativeVoiceSessionByJs(incoming))
    assertTrue(beginNativeVoiceSessionByJs(incoming))
    assertFalse(beginNativeVoiceSessionByJs(config()))
    assertEquals("ACTIVE_CALL", nativeVoiceSessionFailureByJs())
  }

  @Test
  fun followsTheGatewaysAnswers() {
    val callId = "0123456789abcdef0123456789abcdef0123"
    val room = JSONObject().put("role", "class")
    val teacher = JSONObject().put("role", "teacher")
    fun call(action: String) = JSONObject().put("type", "voice.call").put("action", action).put("callId", callId)
    /** Begins an incoming call that is never connected, hands it one message and gives its status. */
    fun statusAfter(vararg messages: JSONObject): String {
      NativeVoiceSession.finish("", false)
      assertTrue(beginNativeVoiceSessionByJs(config("incoming" to true, "callId" to callId)))
      messages.forEach { NativeVoiceSession.message(it) }
      return session().getString("status")
    }
    val texts = mapOf("CALL_ACCESS_DENIED" to "当前通话会话已失效，请返回重试", "CLASS_ACCESS_DENIED" to "没有该班级的通话权限",
      "BUSY" to "对方正在通话，请稍后重试", "VOICE_NOT_ENABLED" to "服务器尚未启用语音通话", "INVALID_STUDENT" to "学生信息无效，请重新选择",
      "STUDENT_CLASS_MISMATCH" to "学生已不在该班，请返回刷新名单", "OTHER" to "通话请求失败")
    texts.forEach { (code, text) -> assertEquals(text, statusAfter(call("error").put("code", code))) }
    assertEquals("教室正在呼叫，请接听", statusAfter(call("error").put("callId", "another").put("code", "BUSY")))
    mapOf("rejected" to "对方已拒接", "timeout" to "对方未接听或已断线", "hangup" to "通话已结束").forEach { (reason, text) ->
      assertEquals(text, statusAfter(call("ended").put("reason", reason)))
    }
    assertEquals("此呼叫已由其他设备接听", statusAfter(call("dismiss")))
    val status = call("status").put("classId", "1001").put("caller", room).put("callee", teacher).put("serverNow", 1000L)
    assertEquals("来电已结束或已由其他设备接听", statusAfter(JSONObject(status.toString()).put("state", "accepted").put("expiresAt", 21000L)))
    assertEquals("来电已结束或已由其他设备接听", statusAfter(JSONObject(status.toString()).put("state", "ringing").put("expiresAt", 31001L)))
    assertEquals("来电已结束或已由其他设备接听", statusAfter(JSONObject(status.toString()).put("state", "ringing").put("expiresAt", 1000L)))
    assertEquals("此呼叫不是当前账号的教室来电", statusAfter(JSONObject(status.toString()).put("caller", teacher).put("state", "ringing")))
    val invite = call("invite").put("classId", "1001").put("className", "别的班").put("caller", teacher).put("callee", room)
    assertEquals("", statusAfter(invite).let { session().getString("className") })
    assertEquals("", statusAfter(JSONObject(invite.toString()).put("caller", room).put("callee", teacher).put("callId", "another")).let { session().getString("className") })
  }

  /** Moves one of the session's clocks back, as if that much time had passed on the wall clock. */
  private fun backdate(field: String, millis: Long) =
    NativeVoiceSession::class.java.getDeclaredField(field).run { isAccessible = true; setLong(null, getLong(null) - millis) }

  @Test
  fun tickEndsStalledCalls() {
    assertTrue(beginNativeVoiceSessionByJs(config()))
    idle()
    backdate("ringUntil", 30_001)
    idleFor(300)
    assertEquals("呼叫超时或网络已断开", session().getString("status"))
    val unanswered = outgoingCall(answer = false)
    backdate("mediaUntil", 30_001)
    idleFor(300)
    assertEquals("呼叫超时或网络已断开", session().getString("status"))
    until("the classroom hears the end") { heard("ended", unanswered) }
    outgoingCall(answer = true)
    backdate("lastEvent", 34_000)
    idleFor(300)
    assertTrue(talking())
    backdate("lastEvent", 1_001)
    idleFor(300)
    assertEquals("呼叫超时或网络已断开", session().getString("status"))
  }
}
