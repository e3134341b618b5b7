package uts.sdk.modules.xlbNativeWebrtc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Takes the ringing notification's reject and hands its callId to the receiver service. */
class NativeVoiceIncomingAction : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action == "reject") NativeVoiceReceiver.service?.reject(intent.getStringExtra("callId").orEmpty())
  }
}
