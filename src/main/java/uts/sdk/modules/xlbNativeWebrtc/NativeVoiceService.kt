/*
 * Keeps a voice call running in the background as a foreground service. It shows an ongoing call
 * notification built from the session snapshot, holds a partial wake lock, and tells
 * NativeVoiceSession when the service is ready or torn down. onCreate registers the notification
 * channel. onStartCommand promotes the service to foreground and only then calls onServiceReady.
 * refresh rebuilds the notification under the same id so it replaces the one shown. The
 * notification's hang-up button sends a "hangup" intent that ends the session and stops the
 * service.
 */
package uts.sdk.modules.xlbNativeWebrtc

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import org.json.JSONObject

class NativeVoiceService : Service() {

  private var wake: PowerManager.WakeLock? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Low importance and a null sound keep repeated refreshes silent; on API 26+ the channel
      // must exist before startForeground posts to it.
      val channel = NotificationChannel(channelId, "正在进行的语音通话", NotificationManager.IMPORTANCE_LOW)
      channel.setSound(null, null)
      getSystemService(NotificationManager::class.java)
        .createNotificationChannel(channel)
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // This action comes from the notification's hang-up PendingIntent; returning here skips
    // foreground promotion and the wake lock.
    if (intent?.action == "hangup") {
      NativeVoiceSession.end()
      stopSelf()
      return START_NOT_STICKY
    }

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // On API 29+ the foreground service declares the microphone type, matching the call's
        // audio capture.
        startForeground(
          notificationId,
          notification(),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        )
      } else {
        startForeground(notificationId, notification())
      }

      // The null check stops repeated start commands from creating a second lock; 60 * 60 * 1000 =
      // 3,600,000 ms, so the lock frees itself after one hour.
      if (wake == null) {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        wake = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xlb:voice-call")
        wake?.acquire(60 * 60 * 1000L)
      }

      NativeVoiceSession.onServiceReady(this)
    } catch (_: Exception) {
      NativeVoiceSession.onServiceDestroyed()
      stopSelf()
    }

    return START_NOT_STICKY
  }

  fun refresh() {
    getSystemService(NotificationManager::class.java).notify(notificationId, notification())
  }

  private fun notification(): Notification {
    // optString returns an empty string for a missing className, which ifBlank replaces; status
    // uses its own default.
    val state = JSONObject(NativeVoiceSession.snapshot())
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    val contentIntent = launchIntent?.let {
      PendingIntent.getActivity(
        this,
        notificationId,
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }

    // Request code notificationId + 1 differs from the content intent's, so the two PendingIntents
    // stay separate.
    val hangupIntent = PendingIntent.getService(
      this,
      notificationId + 1,
      Intent(this, NativeVoiceService::class.java).setAction("hangup"),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    val icon = applicationInfo.icon
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, channelId)
    } else {
      Notification.Builder(this)
    }

    builder
      .setSmallIcon(icon)
      .setContentTitle(state.optString("className").ifBlank { "教室语音通话" })
      .setContentText(state.optString("status", "语音通话"))
      .setOngoing(true)
      .setCategory(Notification.CATEGORY_CALL)
      .setContentIntent(contentIntent)
      .addAction(Notification.Action.Builder(0, "挂断", hangupIntent).build())
      .setOnlyAlertOnce(true)

    // optLong yields 0 when the key is absent, so the chronometer counts up from connectedAt only
    // after a positive timestamp.
    val connectedAt = state.optLong("connectedAt")
    if (connectedAt > 0L) {
      builder.setWhen(connectedAt).setUsesChronometer(true)
    }

    return builder.build()
  }

  override fun onDestroy() {
    // The timed lock may already have expired, so release runs only while it is still held.
    if (wake?.isHeld == true) {
      wake?.release()
    }
    wake = null
    stopForeground(true)
    NativeVoiceSession.onServiceDestroyed()
    super.onDestroy()
  }

  /**
   * startForeground and refresh share this id, so notify replaces the foreground notification.
   */
  private val notificationId = 810086
  private val channelId = "xlb-active-voice-call"
}
