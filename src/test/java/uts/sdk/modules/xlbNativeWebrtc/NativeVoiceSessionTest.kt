package uts.sdk.modules.xlbNativeWebrtc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeVoiceSessionTest : Page() {
  @Test
  fun callsTheClassroomThroughTheGateway() {
    assertFalse(beginNativeVoiceSessionByJs(config("token" to " ")))
    assertEquals("MISSING_LOGIN", nativeVoiceSessionFailureByJs())
    assertTrue(beginNativeVoiceSessionByJs(config()))
    idle()
    val intent = shadowOf(activity.application).nextStartedService
    Robolectric.buildService(NativeVoiceService::class.java, intent).create().startCommand(0, 1)
    until("ringing") { session().getString("status") == "等待教室接听…" }
    val callId = session().getString("callId")
    gateway.command("accept $callId")
    until("offer") { heard("signal") }
    gateway.command("answer $callId")
    gateway.command("candidate $callId")
    until("talking") { session().getString("status") == "通话中" && session().getLong("connectedAt") > 0 }
    endNativeVoiceSessionByJs()
    until("end") { heard("ended") && console.last().contains("hangup") }
    assertTrue(session().getBoolean("ended"))
  }
}
