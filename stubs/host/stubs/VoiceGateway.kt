/*
 * Stand-in for the school's voice gateway, the WebSocket server that the voice session and the
 * incoming-call receiver talk to: it serves the gateway's messages on 127.0.0.1 from one settings
 * file (port, path, teachers' tokens and their classes, classes and students, iceServers), and its
 * console on standard input is the classroom device at the other end of each call.
 *   call <classId> [studentId] | accept <callId> | answer <callId> | candidate <callId>
 *   end <callId> [reason] | dismiss <callId>
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves on OkHttp's MockWebServer, whose WebSocket writer sends every queued message (Java-WebSocket
 * 1.6.0 could leave a reply queued until the next one); its request log is kept to warnings.
 */
class VoiceGateway(private val settings: JSONObject, private val print: (String) -> Unit = ::println) : WebSocketListener() {

  private class Call(
    val id: String, val classId: String, val student: JSONObject?, val fromClass: Boolean,
    val expiresAt: Long, var state: String = "ringing", var teacher: WebSocket? = null, var offer: String = ""
  )

  private val calls = LinkedHashMap<String, Call>()
  private val tokens = HashMap<WebSocket, String>()
  private val server = MockWebServer()
  private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "voice-gateway-expiry").apply { isDaemon = true } }

  init {
    Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) =
        if (request.path?.substringBefore('?') == settings.optString("path", "/")) MockResponse().withWebSocketUpgrade(this@VoiceGateway)
        else MockResponse().setResponseCode(404)
    }
    timer.scheduleWithFixedDelay({ expire() }, 500, 500, TimeUnit.MILLISECONDS)
  }

  fun start() = server.start(InetAddress.getByName("127.0.0.1"), settings.optInt("port", 0))

  val url get() = "ws://127.0.0.1:${server.port}${settings.optString("path", "/")}"

  private fun className(classId: String) = settings.getJSONObject("classes").optJSONObject(classId)?.optString("name").orEmpty()

  private fun classesOf(socket: WebSocket): List<String> {
    val allowed = settings.getJSONObject("teachers").optJSONArray(tokens[socket] ?: return emptyList()) ?: return emptyList()
    return (0 until allowed.length()).map { allowed.getString(it) }
  }

  /** The teacher connections that may take part in a call of this class. */
  private fun teachersOf(classId: String) = tokens.keys.filter { classId in classesOf(it) }

  private fun message(action: String, callId: String) = JSONObject().put("type", "voice.call").put("action", action).put("callId", callId)

  /** The answer to a call: its callId and the iceServers to reach the other side through. */
  private fun accepted(callId: String) = message("accept", callId).put("iceServers", settings.optJSONArray("iceServers") ?: JSONArray())

  private fun describe(call: Call, action: String): JSONObject {
    val teacher = JSONObject().put("role", "teacher"); val room = JSONObject().put("role", "class")
    return message(action, call.id).put("classId", call.classId).put("className", className(call.classId))
      .put("caller", if (call.fromClass) room else teacher).put("callee", if (call.fromClass) teacher else room)
      .put("student", call.student ?: JSONObject.NULL)
  }

  private fun send(socket: WebSocket?, value: JSONObject) { socket?.send(value.toString()) }

  private fun error(socket: WebSocket, code: String, callId: String = "") = send(socket, message("error", callId).put("code", code))

  /** Looks a student up across the classes: INVALID_STUDENT, STUDENT_CLASS_MISMATCH, or the student. */
  private fun student(classId: String, studentId: String): Any {
    val classes = settings.getJSONObject("classes")
    for (id in classes.keys()) {
      val found = classes.getJSONObject(id).optJSONObject("students")?.optJSONObject(studentId) ?: continue
      return if (id == classId) JSONObject().put("name", found.optString("name")).put("number", found.optString("number")) else "STUDENT_CLASS_MISMATCH"
    }
    return "INVALID_STUDENT"
  }

  private fun newCall(classId: String, studentId: String, fromClass: Boolean): Any {
    if (studentId.isNotEmpty() && !studentId.matches(Regex("[0-9]{1,20}"))) return "INVALID_STUDENT"
    val found = if (studentId.isEmpty()) null else student(classId, studentId)
    if (found is String) return found
    if (calls.values.any { it.classId == classId && it.state != "ended" }) return "BUSY"
    val call = Call(UUID.randomUUID().toString(), classId, found as JSONObject?, fromClass, System.currentTimeMillis() + 30_000L)
    calls[call.id] = call
    return call
  }

  private fun end(call: Call, reason: String, from: WebSocket?) {
    if (call.state == "ended") return
    call.state = "ended"
    val ended = message("ended", call.id).put("reason", reason)
    (if (call.fromClass && call.teacher == null) teachersOf(call.classId) else listOfNotNull(call.teacher)).filter { it != from }.forEach { send(it, ended) }
    if (from != null || reason == "timeout") print("classroom hears: $ended")
  }

  @Synchronized
  private fun expire() {
    val now = System.currentTimeMillis()
    calls.values.filter { it.state == "ringing" && now >= it.expiresAt }.forEach { end(it, "timeout", null) }
  }

  override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null); onClose(webSocket) }

  override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onClose(webSocket)

  @Synchronized
  private fun onClose(conn: WebSocket) {
    tokens.remove(conn)
    calls.values.filter { it.teacher == conn && it.state != "ended" }.forEach { end(it, "hangup", conn) }
  }

  @Synchronized
  override fun onMessage(webSocket: WebSocket, text: String) {
    val conn = webSocket
    val value = try { JSONObject(text) } catch (_: Exception) { return }
    if (value.optString("type") == "identity") {
      val token = value.optString("token")
      if (value.optString("role") == "teacher" && settings.getJSONObject("teachers").has(token)) {
        tokens[conn] = token
        send(conn, JSONObject().put("type", "identity:accepted"))
      } else send(conn, JSONObject().put("type", "error"))
      return
    }
    if (conn !in tokens || value.optString("type") != "voice.call") return
    val action = value.optString("action")
    if (action == "invite") {
      val classId = value.optString("classId")
      if (classId !in classesOf(conn)) return error(conn, "CLASS_ACCESS_DENIED")
      val call = newCall(classId, value.optString("studentId"), false)
      if (call !is Call) return error(conn, call as String)
      call.teacher = conn
      val invite = describe(call, "invite")
      send(conn, invite)
      print("classroom hears: $invite")
      return
    }
    if (action == "pending") {
      calls.values.filter { it.fromClass && it.state == "ringing" && it.classId in classesOf(conn) }.forEach { send(conn, describe(it, "invite")) }
      return
    }
    val callId = value.optString("callId")
    val call = calls[callId]
    if (call == null || call.classId !in classesOf(conn) || (call.teacher != null && call.teacher != conn && tokens[call.teacher] != tokens[conn])) {
      return error(conn, "CALL_ACCESS_DENIED", callId)
    }
    when (action) {
      "status" -> send(conn, describe(call, "status").put("state", call.state).put("expiresAt", call.expiresAt).put("serverNow", System.currentTimeMillis()))
      "accept" -> {
        if (!call.fromClass || call.state != "ringing") return error(conn, "CALL_ACCESS_DENIED", callId)
        call.state = "accepted"
        call.teacher = conn
        send(conn, accepted(callId))
        teachersOf(call.classId).filter { it != conn }.forEach { send(it, message("dismiss", callId)) }
        print("classroom hears: ${message("accept", callId)}")
      }
      "reject" -> end(call, "rejected", conn)
      "end" -> end(call, "hangup", conn)
      "heartbeat" -> {}
      "signal" -> {
        if (value.optString("signalType") == "offer") call.offer = value.optString("sdp")
        print("classroom hears: $text")
      }
    }
  }

  /** One console line of the classroom's side; prints what it sent. */
  @Synchronized
  fun command(line: String) {
    val words = line.trim().split(Regex("\\s+"))
    val call = calls[words.getOrElse(1) { "" }]
    val sent: JSONObject = when (words[0]) {
      "call" -> {
        val created = newCall(words.getOrElse(1) { "" }, words.getOrElse(2) { "" }, true)
        if (created !is Call) return print("refused: $created")
        describe(created, "invite").also { invite -> teachersOf(created.classId).forEach { send(it, invite) } }
      }
      "accept", "answer", "candidate", "end", "dismiss" -> {
        if (call == null || call.state == "ended") return print("no such call: ${words.getOrElse(1) { "" }}")
        val signal = when (words[0]) {
          "answer" -> {
            val mirrored = mapOf("a=sendonly" to "a=recvonly", "a=recvonly" to "a=sendonly")
            // The answer is the last offer the teacher signalled, with its sendonly and recvonly
            // lines swapped and CRLF line ends, rather than one a WebRTC engine builds with
            // createAnswer; before any offer has come in, it is an empty sdp.
            JSONObject().put("signalType", "answer").put("sdp", call.offer.lines().joinToString("\r\n") { mirrored[it.trim()] ?: it })
          }
          "candidate" -> JSONObject().put("signalType", "candidate").put("candidate", JSONObject()
            .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0))
          else -> null
        }
        when (words[0]) {
          "accept" -> { call.state = "accepted"; accepted(call.id) }
          "end" -> message("ended", call.id).put("reason", words.getOrElse(2) { "hangup" }).also { end(call, it.getString("reason"), null) }
          "dismiss" -> message("dismiss", call.id)
          else -> message("signal", call.id).put("signal", signal)
        }.also { if (words[0] != "end") (call.teacher?.let { listOf(it) } ?: teachersOf(call.classId)).forEach { teacher -> send(teacher, it) } }
      }
      else -> return print("commands: call <classId> [studentId], accept|answer|candidate|dismiss <callId>, end <callId> [reason]")
    }
    print("sent: $sent")
  }

  fun stop() {
    timer.shutdownNow()
    server.shutdown()
  }
}

fun main(args: Array<String>) {
  val gateway = VoiceGateway(JSONObject(File(args.getOrElse(0) { "stubs/host/stubs/voice-gateway.json" }).readText()))
  gateway.start()
  println("voice gateway: ${gateway.url}")
  generateSequence(::readLine).filter { it.isNotBlank() }.forEach(gateway::command)
  gateway.stop()
}
