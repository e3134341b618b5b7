/*
 * Shows an incoming voice-call invite with answer and reject buttons, then reuses the same screen
 * for in-call controls once the call is answered. readIntent checks the session snapshot and the
 * receiver's service to decide whether the intent's callId is already active, still pending or
 * gone. A repeating tick then polls every 400 ms. It closes the screen when the invite disappears
 * or the session reports ended, and otherwise refreshes the student name, status and elapsed time.
 * Answering first needs RECORD_AUDIO, which is requested with code 8100 and resumed in
 * onRequestPermissionsResult.
 */
package uts.sdk.modules.xlbNativeWebrtc

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/** Full-screen incoming-call UI shown above the lock screen and during an active call. */
class NativeVoiceIncomingActivity : Activity() {
  private lateinit var title: TextView
  private lateinit var status: TextView
  private lateinit var controls: LinearLayout
  private val handler = Handler(Looper.getMainLooper())
  private var callId = ""
  private var className = "教室"
  private var studentName = ""
  /**
   * Picks which branch tick runs, and makes answer() return at once after it is set.
   */
  private var answered = false
  private var muted = false
  /**
   * muted and speaker change only when buttons on this screen are tapped, and they decide the
   * button labels that showActive builds.
   */
  private var speaker = true

  private val tick = object : Runnable {
    override fun run() {
      if (answered) {
        // Missing keys read as an empty string, false or 0 through the opt getters, so a sparse
        // snapshot does not throw.
        val state = JSONObject(NativeVoiceSession.snapshot())
        val nextStudent = state.optString("studentName")
        if (nextStudent.isNotBlank() && nextStudent != studentName) {
          studentName = nextStudent
          title.text = "$className\n$studentName"
        }
        status.text = state.optString("status")
        if (state.optBoolean("ended")) {
          // Returning without posting again ends the polling loop, and the 1200 ms delay keeps the
          // final status visible before the screen closes.
          handler.postDelayed({ finish() }, 1200)
          return
        }
        val connectedAt = state.optLong("connectedAt")
        // A zero connectedAt leaves the session's own status text in place. For example,
        // connectedAt 125 s ago gives 125 seconds, shown as 02:05.
        if (connectedAt > 0L) {
          val seconds = (System.currentTimeMillis() - connectedAt) / 1000L
          status.text = String.format("通话中  %02d:%02d", seconds / 60L, seconds % 60L)
        }
      } else if (NativeVoiceReceiver.service?.incoming(callId) == null) {
        finish()
        return
      }
      // The tick posts itself again only here at the end, so every branch that returns early stops
      // the polling.
      handler.postDelayed(this, 400)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // API 27 and above use the activity methods, and older releases use the equivalent window
    // flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(32, 48, 32, 48)
      setBackgroundColor(Color.rgb(36, 45, 54))
    }
    title = TextView(this).apply {
      textSize = 30f
      setTextColor(Color.WHITE)
      gravity = Gravity.CENTER
    }
    root.addView(title)
    status = TextView(this).apply {
      textSize = 18f
      setTextColor(Color.LTGRAY)
      gravity = Gravity.CENTER
    }
    root.addView(status, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        topMargin = 40
        bottomMargin = 70
      })
    controls = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
    }
    root.addView(controls, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    setContentView(root)
    // Runs after the views exist because it writes title, status and controls.
    readIntent(intent)
    handler.post(tick)
  }

  private fun button(
    label: String, color: Int, action: () -> Unit) {
    val item = Button(this).apply {
      text = label
      textSize = 20f
      setTextColor(Color.WHITE)
      backgroundTintList = ColorStateList.valueOf(color)
    }
    controls.addView(item, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, dp(62)).apply { bottomMargin = dp(18) })
    item.setOnClickListener { action() }
  }

  /**
   * For example, 62 at density 2.5 gives 155 px, with the fraction dropped by toInt.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  private fun readIntent(intent: Intent) {
    val incomingCallId = intent.getStringExtra("callId").orEmpty()
    val active = JSONObject(NativeVoiceSession.snapshot())
    // An intent for the call that is already active restores the in-call view instead of showing
    // the invite again.
    if (active.optBoolean("active") && active.optString("callId") == incomingCallId) {
      answered = true
      callId = incomingCallId
      className = active.optString("className").ifBlank { "教室" }
      showActive()
      return
    }
    val invite = NativeVoiceReceiver.service?.incoming(incomingCallId)
    if (invite == null) {
      finish()
      return
    }
    callId = incomingCallId
    // A new invite replaces any call that this screen showed, with its control states.
    answered = false
    muted = false
    speaker = true
    className = invite.optString("className").ifBlank { "教室" }
    studentName = invite.optJSONObject("student")?.optString("name").orEmpty()
    // With no student name, the title is a single line, the class name followed by the call label.
    title.text = className + "语音来电" + if (studentName.isNotBlank()) "\n$studentName" else ""
    status.text = "教室正在呼叫，请接听"
    // Clearing the controls stops buttons from an earlier intent from piling up.
    controls.removeAllViews()
    button("接听", Color.rgb(0, 168, 112)) { answer() }
    button("拒接", Color.rgb(220, 70, 80)) {
      NativeVoiceReceiver.service?.reject(callId)
      finish()
    }
    // The answer extra answers at once, but still goes through the permission check in answer().
    if (intent.getBooleanExtra("answer", false)) answer()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    // The earlier call's tick and any delayed close give way to one tick for this intent.
    handler.removeCallbacksAndMessages(null)
    readIntent(intent)
    handler.post(tick)
  }

  private fun answer() {
    // Guards against answering twice, for example after a repeated tap followed by a permission
    // result.
    if (answered) return
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
      PackageManager.PERMISSION_GRANTED) {
      requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 8100)
      return
    }
    // A false or null result from the service, or a missing service, is treated as an ended call.
    if (NativeVoiceReceiver.service?.answer(this, callId) == true) {
      answered = true
      showActive()
    } else {
      status.text = "来电已经结束"
      handler.postDelayed({ finish() }, 1500)
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode == 8100) {
      // An empty result array counts as a denial here.
      if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        answer()
      } else {
        status.text = "需要麦克风权限才能通话"
      }
    }
  }

  private fun showActive() {
    val snapshot = JSONObject(NativeVoiceSession.snapshot())
    // A blank name in the snapshot keeps the name that is already known.
    studentName = snapshot.optString("studentName").ifBlank { studentName }
    title.text = className + if (studentName.isBlank()) "" else "\n$studentName"
    controls.removeAllViews()
    button(if (muted) "恢复麦克风" else "静音", Color.rgb(70, 82, 93)) {
      muted = !muted
      NativeVoiceSession.mute(muted)
      // Rebuilding all three buttons makes the labels follow the flipped flag.
      showActive()
    }
    button(if (speaker) "切换听筒" else "切换扬声器", Color.rgb(70, 82, 93)) {
      speaker = !speaker
      NativeVoiceSession.speaker(speaker)
      showActive()
    }
    // Hang-up does not close the screen here; the tick sees ended in the snapshot and finishes the
    // activity.
    button("挂断", Color.rgb(220, 70, 80)) { NativeVoiceSession.end() }
  }

  override fun onDestroy() {
    // Stops the tick and any pending delayed finish from running after the activity is destroyed.
    handler.removeCallbacksAndMessages(null)
    super.onDestroy()
  }
}
