/*
 * Runs a foreground service that keeps one standby WebSocket open in the teacher role and turns
 * the server's voice.call events into a ringing call notification. connect opens the socket, and
 * onOpen sends the identity message. send only emits voice.call messages after identity:accepted.
 * An invite leads to a status query, and a ringing status with a valid remaining time shows the
 * incoming notification. Socket callbacks hand their work to the main-thread handler, except
 * onClosing. answer, reject and incoming all go through the ringing check, while dismiss and
 * closeReceiver tear down the call and connection state.
 */
package uts.sdk.modules.xlbNativeWebrtc

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

// 后台前台服务：保持老师端 WebSocket 待机，并在教室来电时弹出来电通知。
class NativeVoiceReceiverService : Service() {
	// 主线程调度：重连退避、来电超时和 Socket 回调。
	private val handler = Handler(Looper.getMainLooper())
	// 待机通知使用的低重要性通道 ID。
	private val channel = "xlb-incoming-standby"
	// WebSocket 每次连接都递增代，旧 Socket 的回调必须带同一个代才会被处理。
	private var generation = 0
	// 服务端确认 identity 前不发送 voice.call 消息。
	private var identity = false
	// 服务销毁后不再连接或重连。
	private var destroyed = false
	// 每次连接新建 client，旧 client 的线程池与连接池会先释放。
	private var client: OkHttpClient? = null
	/**
	 * The current socket. Null means no connection exists, which onStartCommand checks before
	 * calling connect.
	 */
	private var socket: WebSocket? = null
	/**
	 * Counts consecutive reconnects and is the backoff exponent in reconnect. It is reset to 0 on
	 * identity:accepted.
	 */
	private var retry = 0
	// 前台服务被系统拒绝后，销毁时保留失败提示。
	private var refused = false
	// 当前响铃中的来电事件及其本地截止时间。
	private var ringing: JSONObject? = null
	/**
	 * Measured with elapsedRealtime, so changes to the wall clock do not move the deadline that
	 * incoming checks.
	 */
	private var ringDeadline = 0L
	/**
	 * Both runnables are kept as fields so removeCallbacks can cancel the exact pending instance.
	 */
	private val retryConnection = Runnable { connect() }
	private val expire = Runnable { dismiss() }

	// 登记服务实例并创建无声的待机通知通道。
	override fun onCreate() {
		super.onCreate()
		// onDestroy clears this reference only if it still points to this instance.
		NativeVoiceReceiver.service = this
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// 通道创建幂等；先设低重要性和无声，后续真正来电时再用高重要性通道提示。
			val standbyChannel = NotificationChannel(channel, "教室来电接收服务", NotificationManager.IMPORTANCE_LOW)
			standbyChannel.setSound(null, null)
			getSystemService(NotificationManager::class.java).createNotificationChannel(standbyChannel)
		}
	}

	// disable 动作来自通知上的关闭按钮，表示关闭接收模式。
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		if (intent?.action == "disable") {
			NativeVoiceReceiver.stop()
			return Service.START_NOT_STICKY
		}
		// 本地开关或凭证任一缺失时服务立即自行停止。
		if (!NativeVoiceReceiver.enabled(this) || NativeVoiceReceiver.config(this) == null) {
			stopSelf()
			return Service.START_NOT_STICKY
		}
		try {
			// Uses the same notification ID that update later reuses, so status text replaces the
			// foreground notification in place.
			val notification = notification("正在接收教室来电")
			// Android 14 起启动前台服务时声明 specialUse 类型。
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(810088, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
			else startForeground(810088, notification)
			// Prevents a repeated start command from opening a second connection while one already
			// exists.
			if (socket == null) connect()
			// START_STICKY 让系统在服务被回收后重新启动接收服务。
			return Service.START_STICKY
		} catch (error: Exception) {
			// 前台服务被系统拒绝时只报告失败并停止，不标记为接收在线。
			NativeVoiceReceiver.update("后台来电服务未获系统允许", false)
			refused = true
			stopSelf()
			return Service.START_NOT_STICKY
		}
	}

	private fun notification(text: String): Notification {
		// 点击通知只打开应用启动页。
		val open = packageManager.getLaunchIntentForPackage(packageName)
		// Each PendingIntent in this service uses its own request code so they do not overwrite
		// each other. FLAG_UPDATE_CURRENT refreshes the extras when one is reused.
		val content = if (open != null) PendingIntent.getActivity(this, 810088, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) else null
		// 关闭动作以 disable 重新投递给本服务，从而关闭后台接收。
		val stop = PendingIntent.getService(this, 810089, Intent(this, NativeVoiceReceiverService::class.java).setAction("disable"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
		val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, channel) else Notification.Builder(this)
		return builder
			.setSmallIcon(applicationInfo.icon)
			.setContentTitle("教室来电接收已开启")
			.setContentText(text)
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setContentIntent(content)
			.addAction(Notification.Action.Builder(0, "关闭接收", stop).build())
			.build()
	}

	/**
	 * Reports the status to NativeVoiceReceiver and rewrites the foreground notification text.
	 * setOnlyAlertOnce keeps these updates silent.
	 */
	private fun update(text: String, ready: Boolean) {
		NativeVoiceReceiver.update(text, ready)
		(getSystemService(NotificationManager::class.java) as NotificationManager).notify(810088, notification(text))
	}

	// 以 teacher 身份建立待机 WebSocket；每次连接递增代以屏蔽旧 Socket 的回调。
	private fun connect() {
		if (destroyed || !NativeVoiceReceiver.enabled(this)) return
		val config = NativeVoiceReceiver.config(this)
		if (config == null) { stopSelf(); return }
		// The listener closures capture id. For example, after a reconnect raises generation to 3,
		// callbacks from the socket opened at 2 see id != generation and are dropped.
		val id = ++generation
		identity = false
		// The previous client's threads and pooled connections are released before the new client
		// is built.
		client?.dispatcher?.executorService?.shutdown()
		client?.connectionPool?.evictAll()
		client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).pingInterval(20, TimeUnit.SECONDS).build()
		socket = client!!.newWebSocket(Request.Builder().url(config.getString("url")).build(), object : WebSocketListener() {
			override fun onOpen(ws: WebSocket, response: Response) {
				// The token is sent only if this socket is still current and the service is alive.
				handler.post { if (id == generation && !destroyed) ws.send(JSONObject().put("type", "identity").put("role", "teacher").put("token", config.getString("token")).toString()) }
			}
			override fun onMessage(ws: WebSocket, text: String) {
				// 超过 100000 字符的消息直接忽略。
				if (text.length > 100_000) return
				// Parse or handling errors are swallowed so that one malformed message leaves the
				// connection running.
				handler.post { if (id == generation && !destroyed) try { event(JSONObject(text)) } catch (_ : Exception) {} }
			}
			// Only the current socket's failure triggers a retry. The destroyed and enabled checks
			// happen inside reconnect.
			override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) { handler.post { if (id == generation) reconnect() } }
			override fun onClosed(ws: WebSocket, code: Int, reason: String) { handler.post { if (id == generation) reconnect() } }
			// Answers the server's close frame with the same code, completing the close handshake.
			override fun onClosing(ws: WebSocket, code: Int, reason: String) { ws.close(code, null) }
		})
	}

	// 指数退避重连，间隔最长 30 秒；服务销毁或接收模式关闭后不再重连。
	private fun reconnect() {
		if (destroyed || !NativeVoiceReceiver.enabled(this)) return
		identity = false
		socket = null
		// Every disconnect clears the ringing call, so incoming and answer fail until a new status
		// arrives.
		dismiss()
		update("网络暂不可用，正在重新连接", false)
		// retry 0 gives 1000 ms, 1 gives 2000, 2 gives 4000, 3 gives 8000 and 4 gives 16000. From
		// 5 on, the shift is capped at 32000 and then clamped to 30000.
		val delay = (1000L shl retry.coerceAtMost(5)).coerceAtMost(30000L)
		retry += 1
		// Removing before posting leaves at most one retry pending.
		handler.removeCallbacks(retryConnection)
		handler.postDelayed(retryConnection, delay)
	}

	// identity 尚未被服务端确认时不发送任何 voice.call 消息。
	private fun send(action: String, callId: String = "") {
		// callId defaults to empty, which is used for the pending query.
		if (identity) socket?.send(JSONObject().put("type", "voice.call").put("action", action).put("callId", callId).toString())
	}

	// 处理服务端事件：身份确认、错误以及 voice.call 来电状态。
	private fun event(message: JSONObject) {
		if (message.optString("type") == "identity:accepted") {
			// Acceptance resets the backoff, marks the receiver ready and asks the server for any
			// calls already waiting.
			identity = true; retry = 0; update("正在接收教室来电", true); send("pending"); return
		}
		// A server error turns the whole receiver off through stop instead of reconnecting.
		if (message.optString("type") == "error") { NativeVoiceReceiver.stop(); return }
		if (message.optString("type") != "voice.call") return
		val action = message.optString("action")
		val id = message.optString("callId")
		if (action == "invite") {
			// Ignores invites whose caller is not class or whose callee is not teacher.
			if (message.optJSONObject("caller")?.optString("role") != "class" || message.optJSONObject("callee")?.optString("role") != "teacher") return
			// invite 只触发一次状态查询，是否响铃由随后的 status 事件决定。
			if (Regex("^[a-f0-9-]{36}$").matches(id)) send("status", id)
		} else if (action == "status") {
			// status=ringing 时按服务端给出的剩余时长显示来电通知。
			if (message.optString("state") == "ringing" && message.optJSONObject("caller")?.optString("role") == "class" && message.optJSONObject("callee")?.optString("role") == "teacher") {
				// 本地已有进行中的语音会话时不再弹来电通知。
				val active = JSONObject(NativeVoiceSession.snapshot()).optBoolean("active")
				if (active) return
				// 剩余时长由服务端的 expiresAt 与 serverNow 计算，已过期或超过 30 秒的忽略。
				val remaining = message.optLong("expiresAt") - message.optLong("serverNow")
				// Only the server's own difference is used, so device clock offset does not
				// matter. For example, expiresAt 1000020000 and serverNow 1000000000 give 20000
				// ms, which is accepted.
				if (remaining <= 0 || remaining > 30000 || !Regex("^[a-f0-9-]{36}$").matches(id)) return
				// A repeated status for the call already ringing neither reissues the notification
				// nor restarts the timer.
				if (ringing?.optString("callId") == id) return
				// dismiss clears any earlier call and its timer first. ringDeadline must be set
				// before showIncoming because setTimeoutAfter reads it.
				dismiss(); ringing = message; ringDeadline = SystemClock.elapsedRealtime() + remaining; showIncoming(message)
				// expire clears the local state at the same moment the notification times out.
				handler.postDelayed(expire, remaining)
			} else if (ringing?.optString("callId") == id) dismiss()
		} else if (listOf("dismiss", "ended", "accept").contains(action)) {
			// 只清理与当前响铃来电 callId 相同的通知。
			if (ringing?.optString("callId") == id) dismiss()
		} else if (action == "error" && id.isNotBlank() && ringing?.optString("callId") == id) dismiss()
	}

	// 创建高重要性来电通道，并发出带接听/拒接操作的来电通知。
	private fun showIncoming(call: JSONObject) {
		val manager = getSystemService(NotificationManager::class.java) as NotificationManager
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val incoming = NotificationChannel("xlb-teacher-incoming", "教室语音来电", NotificationManager.IMPORTANCE_HIGH)
			incoming.enableVibration(true)
			incoming.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
			manager.createNotificationChannel(incoming)
		}
		// The callId extra tells the activity which call to show. SINGLE_TOP reuses the activity
		// if it is already on top.
		val open = Intent(this, NativeVoiceIncomingActivity::class.java).putExtra("callId", call.getString("callId")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
		val full = PendingIntent.getActivity(this, 810090, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
		// Copies the open intent and adds answer=true. A separate request code keeps it distinct
		// from full.
		val answer = PendingIntent.getActivity(this, 810091, Intent(open).putExtra("answer", true), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
		// 拒接通过广播交给 NativeVoiceIncomingAction 处理。
		val reject = PendingIntent.getBroadcast(this, 810092, Intent(this, NativeVoiceIncomingAction::class.java).setAction("reject").putExtra("callId", call.getString("callId")), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
		val className = call.optString("className").ifBlank { "教室" }
		// Before channels existed, priority and defaults stand in for the high-importance channel
		// settings.
		val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, "xlb-teacher-incoming") else Notification.Builder(this).setPriority(Notification.PRIORITY_MAX).setDefaults(Notification.DEFAULT_ALL)
		builder.setSmallIcon(applicationInfo.icon)
			.setContentTitle("${className}语音来电")
			.setContentText(call.optJSONObject("student")?.optString("name")?.takeIf { it.isNotBlank() }?.let { "学生：$it，点击接听或拒接" } ?: "点击接听或拒接")
			.setCategory(Notification.CATEGORY_CALL)
			.setContentIntent(full)
			.setOngoing(true)
		// 通知在响铃截止时间到达时自动移除。
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setTimeoutAfter((ringDeadline - SystemClock.elapsedRealtime()).coerceAtLeast(1))
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Android 12 起使用系统通话样式；更早版本回退为普通的拒接/接听按钮。
			val caller = Person.Builder().setName(className).setImportant(true).build()
			builder.setStyle(Notification.CallStyle.forIncomingCall(caller, reject, answer))
		} else {
			builder.addAction(Notification.Action.Builder(0, "拒接", reject).build())
				.addAction(Notification.Action.Builder(0, "接听", answer).build())
		}
		// On Android 14 and later, the full-screen intent is attached only if the app may use it.
		// Otherwise the notification is shown without it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || manager.canUseFullScreenIntent()) builder.setFullScreenIntent(full, true)
		val notification = builder.build()
		// FLAG_INSISTENT 让提示音循环播放，直到通知被取消。
		notification.flags = notification.flags or Notification.FLAG_INSISTENT
		// Uses the same ID that dismiss cancels.
		manager.notify(810090, notification)
	}

	// 仅在 callId 匹配且未超过响铃截止时间时返回当前来电。
	internal fun incoming(callId: String): JSONObject? {
		val call = ringing
		// A call past its deadline is refused here even if the expire runnable has not run yet.
		return if (call?.optString("callId") == callId && SystemClock.elapsedRealtime() < ringDeadline) call else null
	}

	// 用待机凭证和来电信息启动语音会话，成功后撤下来电通知并接听。
	internal fun answer(activity: Activity, callId: String): Boolean {
		// Returns false with nothing changed if the call is no longer ringing, the config is
		// missing, or the session refuses to begin.
		val call = incoming(callId) ?: return false
		val config = NativeVoiceReceiver.config(this) ?: return false
		if (!NativeVoiceSession.begin(activity, JSONObject().put("url", config.getString("url")).put("token", config.getString("token")).put("classId", call.getString("classId")).put("className", call.optString("className")).put("callId", callId).put("incoming", true).toString())) return false
		// The notification is cleared before the session accepts, and only on success.
		dismiss()
		NativeVoiceSession.accept()
		return true
	}

	// 仅对仍在响铃的来电发送拒接，重复调用不会重复发送。
	internal fun reject(callId: String) {
		// A second call, or a reject for an expired or different call, stops here because dismiss
		// already cleared ringing.
		if (incoming(callId) == null) return
		send("reject", callId)
		dismiss()
	}

	/**
	 * Clears the ringing call, its expiry timer and the call notification. When nothing is
	 * ringing, calling it only repeats the clearing.
	 */
	internal fun dismiss() {
		ringing = null
		handler.removeCallbacks(expire)
		(getSystemService(NotificationManager::class.java) as NotificationManager).cancel(810090)
	}

	// 关闭时递增代并取消计划中的重连，晚到的网络回调因此不再被处理。
	internal fun closeReceiver() {
		// Bumping generation makes every callback from the old socket fail its id check.
		generation += 1
		identity = false
		handler.removeCallbacks(retryConnection)
		// Closes the socket with normal closure code 1000.
		socket?.close(1000, "standby stopped")
		socket = null
		client?.dispatcher?.executorService?.shutdown()
		client?.connectionPool?.evictAll()
		client = null
		dismiss()
		// When the foreground start was refused, the earlier failure message is kept.
		if (!refused) NativeVoiceReceiver.update("后台来电已关闭", false)
	}

	override fun onBind(intent: Intent?): Nothing? = null
	override fun onDestroy() {
		// Set first so that a reconnect or connect scheduled afterwards returns immediately.
		destroyed = true
		closeReceiver()
		if (NativeVoiceReceiver.service === this) NativeVoiceReceiver.service = null
		// Passing true also removes the standby notification.
		stopForeground(true)
		super.onDestroy()
	}
}
