/*
 * Runs one teacher-side voice call at a time, keeping all its state in static companion fields and
 * doing almost all work on the main-thread handler. begin validates the JSON config, then either
 * connects straight to the gateway for an incoming call or starts the foreground service, whose
 * readiness callback connects for an outgoing call. Gateway messages go through message, which
 * authenticates, learns the call id, and on accept starts the native audio engine; audioEvent
 * relays the engine's events back as signalling. A 250 ms tick enforces timeouts and heartbeats.
 * finish tears everything down and bumps generation so stale socket callbacks are ignored.
 */
package uts.sdk.modules.xlbNativeWebrtc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/** 语音会话：统一管理音频、控制连接和前台通话服务。 */
class NativeVoiceSession private constructor() {
  companion object {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Volatile because begin replaces the whole object while snapshot and posted callbacks read
     * it; in-place edits go through put, which locks the companion. The initial value reports an
     * ended session.
     */
    @Volatile private var current = JSONObject().put("active", false).put("ended", true)
    private var context: Context? = null
    private var service: NativeVoiceService? = null
    private var socket: WebSocket? = null
    private var client: OkHttpClient? = null
    /**
     * Bumped by begin and finish; connect captures it, so callbacks from an older socket see a
     * mismatch and do nothing. Example: a socket opened at 3 is ignored once finish makes it 4.
     */
    private var generation = 0
    /**
     * Holds the login token only until the gateway accepts identity; message and finish then clear
     * it.
     */
    private var token = ""
    private var url = ""
    /**
     * Set by identity:accepted. send refuses every message before that, and the tick only sends
     * heartbeats once it is set.
     */
    private var identity = false
    private var offerSent = false
    /**
     * pendingAccept records a tap on accept that arrived before the call could start.
     * incomingVerified is true from the start for outgoing calls, and for incoming calls only
     * after a matching ringing status.
     */
    private var pendingAccept = false
    private var incomingVerified = false
    /**
     * ringUntil is the deadline for an unanswered call; mediaUntil is the deadline for audio to
     * connect, with 0 meaning no deadline.
     */
    private var ringUntil = 0L
    private var mediaUntil = 0L
    private var lastEvent = 0L
    private var lastHeartbeat = 0L
    private var beginFailure = ""

    @JvmStatic
    @Synchronized
    fun begin(activity: Activity, configJson: String): Boolean {
      beginFailure = ""
      try {
        val config = JSONObject(configJson)
        val gatewayUrl = config.getString("url")
        if (!gatewayUrl.startsWith("wss://") && !Regex("^ws://127\\.0\\.0\\.1:[0-9]+/.*").matches(gatewayUrl)) return refuse("INVALID_GATEWAY")
        val loginToken = config.optString("token")
        if (loginToken.isBlank()) return refuse("MISSING_LOGIN")
        // A missing classId becomes an empty string, so it fails this 1 to 20 digit check.
        if (!Regex("^[0-9]{1,20}$").matches(config.optString("classId"))) return refuse("INVALID_CLASS_ID")
        val incoming = config.optBoolean("incoming")
        val callId = config.optString("callId")
        // Incoming calls ignore studentId. An outgoing call with an empty studentId skips the next
        // check, and its invite then carries only classId.
        val studentId = if (incoming) "" else config.optString("studentId")
        if (studentId.isNotEmpty() && !Regex("^[0-9]{1,20}$").matches(studentId)) return refuse("INVALID_STUDENT")
        // An incoming callId must be 36 lowercase hex or hyphen characters. An outgoing call must
        // have none, because the id is taken from the gateway's invite reply.
        if (incoming && !Regex("^[a-f0-9-]{36}$").matches(callId)) return refuse("INVALID_INCOMING_CALL")
        if (!incoming && callId.isNotBlank()) return refuse("OUTGOING_HAS_CALL_ID")
        if (current.optBoolean("active")) {
          // A repeated begin for the same incoming call returns true without restarting. Outgoing
          // calls have a blank callId, so they always get ACTIVE_CALL here.
          if (callId.isNotBlank() && current.optString("callId") == callId && current.optString("classId") == config.optString("classId") && current.optBoolean("incoming") == incoming) return true
          return refuse("ACTIVE_CALL")
        }
        context = activity.applicationContext
        generation += 1
        url = gatewayUrl
        token = config.getString("token")
        identity = false
        offerSent = false
        pendingAccept = false
        // Outgoing calls need no server-side ringing check, so they count as verified at once.
        incomingVerified = !incoming
        val now = System.currentTimeMillis()
        // Sets a 30 s ring window; for an incoming call the status reply later replaces it with
        // the server's remaining time.
        ringUntil = now + 30_000L
        lastEvent = now
        lastHeartbeat = 0L
        mediaUntil = 0L
        current = JSONObject()
          .put("active", true).put("ended", false).put("accepted", false).put("engineStarted", false)
          .put("classId", config.getString("classId")).put("className", config.optString("className"))
          .put("studentId", studentId).put("studentName", if (studentId.isEmpty()) "" else config.optString("studentName").take(100))
          .put("studentNumber", if (studentId.isEmpty()) "" else config.optString("studentNumber").take(100))
          .put("callId", config.optString("callId"))
          .put("incoming", config.optBoolean("incoming"))
          .put("status", if (config.optBoolean("incoming")) "教室正在呼叫，请接听" else "正在呼叫教室…")
          .put("connectedAt", 0L).put("endedAt", 0L).put("muted", false).put("speaker", true)
        // Connection and service work are posted so they run on the main looper like every other
        // session callback. Removing tick first keeps a single timer chain.
        handler.post {
          // 来电先直接连接网关核实；主动呼叫先启动前台服务，服务就绪后再连接。
          if (current.optBoolean("incoming")) connect() else startService()
          handler.removeCallbacks(tick)
          handler.post(tick)
        }
        return true
      } catch (e: Exception) {
        // A missing url, token or classId makes getString throw JSONException, which is refused as
        // NATIVE_JSONException.
        return refuse("NATIVE_${e.javaClass.simpleName}")
      }
    }

    @JvmStatic
    fun accept() {
      // Once identity and the ringing status are both confirmed, this starts the service, and
      // onServiceReady sends accept. Otherwise the tap waits in pendingAccept for the status
      // branch.
      handler.post {
        // 仅对尚未接听的活跃来电生效。
        if (!current.optBoolean("active") || !current.optBoolean("incoming") || current.optBoolean("accepted")) return@post
        pendingAccept = true
        if (identity && incomingVerified) startService()
        else put("status", "正在连接，请稍后接听")
      }
    }

    @JvmStatic
    fun reject() {
      handler.post {
        // Before identity, send returns false, so the reject only ends the call locally; notify
        // false avoids a second end message.
        send("reject")
        finish("已拒接", false)
      }
    }

    @JvmStatic
    fun end() { handler.post { finish("已挂断", true) } }

    @JvmStatic
    fun mute(value: Boolean) {
      handler.post {
        // Ignored until the accept branch has started the engine; finish resets engineStarted.
        if (!current.optBoolean("engineStarted")) return@post
        NativeVoiceCall.mute(value)
        put("muted", value)
        service?.refresh()
      }
    }

    @JvmStatic
    fun speaker(value: Boolean) {
      handler.post {
        if (!current.optBoolean("engineStarted")) return@post
        NativeVoiceCall.speaker(value)
        put("speaker", value)
      }
    }

    @JvmStatic
    fun snapshot(): String = synchronized(this) { current.toString() }

    @JvmStatic
    fun lastBeginFailure(): String = beginFailure

    private fun refuse(reason: String): Boolean {
      // 记录失败原因，供 lastBeginFailure 读取。
      beginFailure = reason
      return false
    }

    private val tick = object : Runnable {
      override fun run() {
        if (!current.optBoolean("active")) return
        val now = System.currentTimeMillis()
        // The call ends if the media deadline passes, or nothing arrives from the gateway for 35
        // s, or it is still unanswered after ringUntil. lastEvent moves only on invite and on
        // messages matching the callId. Example: unaccepted at begin + 30,001 ms ends the call.
        if ((mediaUntil > 0 && now > mediaUntil) || now - lastEvent > 35_000 || (!current.optBoolean("accepted") && now > ringUntil)) {
          finish("呼叫超时或网络已断开", true)
          return
        }
        // 身份验证通过且已有通话编号后，每 5 秒发送一次心跳；发送失败即结束。
        if (identity && current.optString("callId").isNotEmpty() && now - lastHeartbeat >= 5000) {
          lastHeartbeat = now
          if (!send("heartbeat")) { finish("网络已断开", false); return }
        }
        // Reschedules only when no finish happened; finish also removes pending ticks.
        handler.postDelayed(this, 250L)
      }
    }

    private fun put(key: String, value: Any) { synchronized(this) { current.put(key, value) } }

    private fun startService() {
      // context is null after finish, so a service start requested after teardown does nothing.
      val startContext = context ?: return
      try {
        val intent = Intent(startContext, NativeVoiceService::class.java)
        // From API 26 a background start needs startForegroundService, and the started service
        // must then go to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startContext.startForegroundService(intent)
        else startContext.startService(intent)
      } catch (_: Exception) {
        finish("无法保持后台通话，请检查麦克风权限", true)
      }
    }

    internal fun onServiceReady(value: NativeVoiceService) {
      // A service that comes up after the call ended is stopped at once.
      if (!current.optBoolean("active")) { value.stopSelf(); return }
      service = value
      // Outgoing calls connect here; incoming calls already opened their socket in begin.
      if (socket == null) connect()
      // A deferred accept of a verified incoming call completes here.
      if (pendingAccept && identity && incomingVerified) {
        pendingAccept = false
        put("accepted", true)
        send("accept")
        put("status", "正在接听…")
      }
    }

    internal fun onServiceDestroyed() {
      // Cleared first so that finish does not call stopSelf on a service that is already being
      // destroyed.
      service = null
      // 服务停止时若通话仍然活跃，则结束通话。
      if (current.optBoolean("active")) finish("通话服务已停止", true)
    }

    private fun connect() {
      val expected = generation
      // Each connection gets its own client, which finish shuts down; the 15 s ping keeps the
      // socket alive while idle.
      client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).pingInterval(15, TimeUnit.SECONDS).build()
      socket = client!!.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
        override fun onOpen(ws: WebSocket, response: Response) {
          handler.post {
            if (expected != generation || !current.optBoolean("active")) return@post
            // The first frame is the identity with the token. It is posted so it is dropped if the
            // session ended in between.
            ws.send(JSONObject().put("type", "identity").put("role", "teacher").put("token", token).toString())
          }
        }
        override fun onMessage(ws: WebSocket, text: String) {
          // Oversized frames are dropped on the OkHttp thread before any parsing.
          if (text.length > 100000) return
          handler.post {
            if (expected != generation || !current.optBoolean("active")) return@post
            // Any exception while handling, including malformed JSON, ends the call and notifies
            // the gateway.
            try { message(JSONObject(text)) } catch (_: Exception) { finish("通话消息处理失败", true) }
          }
        }
        override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
          handler.post { if (expected == generation) finish("网络连接已断开", false) }
        }
        override fun onClosed(ws: WebSocket, code: Int, reason: String) {
          handler.post { if (expected == generation) finish("连接已断开", false) }
        }
        // Echoes the close code to finish the close handshake; onClosed follows.
        override fun onClosing(ws: WebSocket, code: Int, reason: String) { ws.close(code, null) }
      })
    }

    private fun send(action: String, extra: JSONObject = JSONObject()): Boolean {
      if (!identity) return false
      // invite carries classId, and every other action carries the current callId. Example:
      // heartbeat sends type voice.call, action heartbeat and callId. The extra object is modified
      // in place.
      extra.put("type", "voice.call").put("action", action).put(if (action == "invite") "classId" else "callId", current.optString(if (action == "invite") "classId" else "callId"))
      if (action == "invite" && current.optString("studentId").isNotEmpty()) extra.put("studentId", current.optString("studentId"))
      // Returns false when there is no socket or OkHttp refuses to queue the frame.
      return socket?.send(extra.toString()) == true
    }

    internal fun message(e: JSONObject) {
      if (e.optString("type") == "identity:accepted") {
        // A second identity:accepted is ignored.
        if (identity) return
        identity = true
        token = ""
        // An outgoing call sends invite. An incoming call asks for status on its known callId, and
        // the status branch handles the reply.
        if (!current.optBoolean("incoming")) send("invite") else send("status")
        return
      }
      if (e.optString("type") == "error") { finish("账号或网关连接不可用", false); return }
      if (e.optString("type") != "voice.call") return
      if (e.optString("action") == "error") {
        // Errors for another call are ignored. Errors with no callId, or that arrive before a
        // callId is known, end this call.
        if (e.optString("callId").isNotBlank() && current.optString("callId").isNotBlank() && e.optString("callId") != current.optString("callId")) return
        val messages = mapOf("CALL_ACCESS_DENIED" to "当前通话会话已失效，请返回重试", "CLASS_ACCESS_DENIED" to "没有该班级的通话权限", "BUSY" to "对方正在通话，请稍后重试", "VOICE_NOT_ENABLED" to "服务器尚未启用语音通话", "INVALID_STUDENT" to "学生信息无效，请重新选择", "STUDENT_CLASS_MISMATCH" to "学生已不在该班，请返回刷新名单")
        finish(messages[e.optString("code")] ?: "通话请求失败", false)
        return
      }
      if (e.optString("action") == "invite") {
        // 邀请中的主叫/被叫角色必须与本端的呼叫方向一致。
        val caller = e.optJSONObject("caller")?.optString("role")
        val callee = e.optJSONObject("callee")?.optString("role")
        if (current.optBoolean("incoming")) {
          if (caller != "class" || callee != "teacher") return
        } else if (caller != "teacher" || callee != "class") return
        if (e.optString("classId") != current.optString("classId")) return
        // The first matching invite supplies the callId for an outgoing call; later invites must
        // repeat it.
        if (current.optString("callId").isNotEmpty() && current.optString("callId") != e.optString("callId")) return
        val student = e.optJSONObject("student")
        put("studentName", student?.optString("name") ?: "")
        put("studentNumber", student?.optString("number") ?: "")
        put("callId", e.getString("callId"))
        if (e.optString("className").isNotEmpty()) put("className", e.getString("className"))
        put("status", if (current.optBoolean("incoming")) "教室正在呼叫，请接听" else "等待教室接听…")
        lastEvent = System.currentTimeMillis()
        return
      }
      // Past this point only messages for the current callId count, and each one renews the 35 s
      // liveness window.
      if (e.optString("callId") != current.optString("callId")) return
      lastEvent = System.currentTimeMillis()
      when (e.optString("action")) {
        "status" -> {
          if (!current.optBoolean("incoming")) return
          // 来电需先与服务端状态核对，仍在振铃才视为已验证。
          val caller = e.optJSONObject("caller"); val callee = e.optJSONObject("callee")
          if (caller?.optString("role") != "class" || callee?.optString("role") != "teacher" || e.optString("classId") != current.optString("classId")) {
            finish("此呼叫不是当前账号的教室来电", false); return
          }
          // The remaining time comes only from server timestamps, so device clock skew does not
          // matter. It must fall in (0, 30000]. Example: 22,000 left sets ringUntil to now + 22 s.
          val remaining = e.optLong("expiresAt") - e.optLong("serverNow")
          if (e.optString("state") != "ringing" || remaining <= 0 || remaining > 30_000) {
            finish("来电已结束或已由其他设备接听", false); return
          }
          val student = e.optJSONObject("student")
          put("studentName", student?.optString("name") ?: ""); put("studentNumber", student?.optString("number") ?: "")
          incomingVerified = true
          ringUntil = System.currentTimeMillis() + remaining
          // 用户已先点击接听时，核实通过后再启动服务完成接听。
          if (pendingAccept) startService()
        }
        "signal" -> {
          val signal = e.optJSONObject("signal") ?: return
          // Answer and candidate signals go to the native engine; any other signalType is ignored.
          if (signal.optString("signalType") == "answer") NativeVoiceCall.setAnswer(signal.getString("sdp"))
          else if (signal.optString("signalType") == "candidate") NativeVoiceCall.addCandidate(signal.getJSONObject("candidate").toString())
        }
        "accept" -> {
          // Marks the call accepted, which stops the ring timeout, then starts the engine only
          // once per session.
          put("accepted", true)
          if (!current.optBoolean("engineStarted")) {
            val startContext = context ?: return
            if (service == null) { finish("通话服务尚未就绪，请重新拨打", true); return }
            // Engine events are posted to the main thread and dropped once the session is
            // inactive.
            NativeVoiceCall.eventObserver = { type, value -> handler.post { if (current.optBoolean("active")) audioEvent(type, value) } }
            val servers = e.optJSONArray("iceServers")?.toString() ?: "[]"
            if (!NativeVoiceCall.startForService(startContext, servers)) { finish("需要麦克风权限", true); return }
            put("engineStarted", true)
            put("status", "正在建立语音连接…")
            // Audio has 30 s to connect; a connected or completed state clears this deadline.
            mediaUntil = System.currentTimeMillis() + 30_000
          }
        }
        "ended" -> {
          val reason = e.optString("reason")
          finish(if (reason == "rejected") "对方已拒接" else if (reason == "timeout") "对方未接听或已断线" else "通话已结束", false)
        }
        "dismiss" -> { if (current.optBoolean("incoming") && !current.optBoolean("accepted")) finish("此呼叫已由其他设备接听", false) }
      }
      // Runs after handled actions that did not return early, so the service can show the new
      // state.
      service?.refresh()
    }

    private fun audioEvent(type: String, value: String) {
      when (type) {
        "offer" -> send("signal", JSONObject().put("signalType", "offer").put("sdp", value))
        "candidate" -> send("signal", JSONObject().put("signalType", "candidate").put("candidate", JSONObject(value)))
        "ready" -> if (!offerSent) { offerSent = true; NativeVoiceCall.createOffer() }
        "state" -> when (value) {
          "connected", "completed" -> {
            // connectedAt is set only on the first connection, so a recovery keeps the original
            // start time.
            if (current.optLong("connectedAt") == 0L) put("connectedAt", System.currentTimeMillis())
            mediaUntil = 0L
            put("status", "通话中")
            service?.refresh()
          }
          "disconnected" -> { mediaUntil = System.currentTimeMillis() + 8_000; put("status", "网络波动，正在恢复…"); service?.refresh() }
          "failed", "closed" -> finish("语音连接已断开", true)
        }
        "error" -> finish(value, true)
      }
    }

    // Synchronized with begin, so a begin from another thread waits until this session is torn
    // down.
    @Synchronized
    internal fun finish(text: String, notify: Boolean) {
      // 结束流程保持幂等：会话已结束时直接返回。
      if (!current.optBoolean("active")) return
      // The end message goes out only when a callId exists, and send still requires identity.
      if (notify && current.optString("callId").isNotEmpty()) send("end")
      put("active", false); put("ended", true); put("engineStarted", false); put("endedAt", System.currentTimeMillis()); put("status", text)
      // The generation bump makes late callbacks from this socket, including onClosed after the
      // close below, do nothing.
      generation += 1
      handler.removeCallbacks(tick)
      NativeVoiceCall.eventObserver = null
      NativeVoiceCall.stop()
      socket?.close(1000, "call ended")
      socket = null
      // 显式释放 OkHttp 的调度线程和连接池，避免通话结束后线程残留。
      client?.dispatcher?.executorService?.shutdown()
      client?.connectionPool?.evictAll()
      client = null
      identity = false; token = ""
      // active is already false, so the onServiceDestroyed triggered by stopSelf does not finish
      // again.
      val stopping = service; service = null
      stopping?.stopSelf()
      context = null
    }
  }
}
