/*
 * Test base for the plug-in under Robolectric. Before each test it installs the in-memory keystore
 * provider, builds a started Activity with microphone and notification permissions granted, and
 * hands it to UTSAndroid as the host page. Tests drive the classroom side through gateway, whose
 * printed lines collect in console, and use until to poll while network replies arrive on other
 * threads. After each test, closePage ends the sessions, drains the main looper, destroys the kept
 * services and stops the gateway. Wire is a looser WebSocket server that records every message it
 * receives.
 */
package uts.sdk.modules.xlbNativeWebrtc

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.AndroidKeyStoreProvider
import stubs.VoiceGateway

/** The page as uni-app hosts it: an Activity set as UTSAndroid.uniActivity, with the gateway replacement beside it. */
abstract class Page {
  lateinit var activity: Activity
  val console = CopyOnWriteArrayList<String>()
  private var started: VoiceGateway? = null
  /**
   * The gateway is built and started on the first read, with port forced to 0 so the system picks
   * a free one. Later reads reuse it, and closePage stops it only if it was built.
   */
  val gateway: VoiceGateway
    get() = started ?: VoiceGateway(JSONObject(File("stubs/host/stubs/voice-gateway.json").readText()).put("port", 0), console::add)
      .apply { start() }.also { started = it }
  private val services = mutableListOf<ServiceController<out Service>>()

  @Before
  fun openPage() {
    AndroidKeyStoreProvider.register()
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    UTSAndroid.uniActivity = activity
  }

  @After
  fun closePage() {
    stopNativeWebRtcByJs()
    NativeVoiceSession.end()
    stopNativeIncomingVoiceByJs()
    // The looper is drained here so that work posted by the stops above runs while the services
    // and the gateway are still up.
    idle()
    services.forEach { it.destroy() }
    started?.stop()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

  /** Runs the main looper until the condition holds, as network callbacks arrive. */
  fun until(what: String, condition: () -> Boolean) {
    // The loop runs at most 500 rounds of idle plus a 10 ms sleep, so it waits roughly five
    // seconds before failing with the console and session in the message.
    repeat(500) {
      idle()
      if (condition()) return
      Thread.sleep(10)
    }
    fail("never: $what; console: $console; session: ${session()}")
  }

  /** Creates the service that the code last asked to start and runs its start command, as Android would. */
  inline fun <reified T : Service> startedService(intent: Intent? = null): T {
    until("a service is asked to start") { intent != null || shadowOf(activity.application).peekNextStartedService() != null }
    // nextStartedService removes the intent from Robolectric's queue, so each call consumes one
    // start request. startCommand passes flags 0 and startId 1.
    val started = intent ?: shadowOf(activity.application).nextStartedService
    return Robolectric.buildService(T::class.java, started).also { keep(it) }.create().startCommand(0, 1).get()
  }

  fun keep(controller: ServiceController<out Service>) { services.add(controller) }

  fun session(): JSONObject = JSONObject(nativeVoiceSessionSnapshotByJs())

  /**
   * With no reason given, contains("") is true, so any heard line with that action matches.
   */
  fun heard(action: String, reason: String = "") = console.any { it.startsWith("classroom hears") && it.contains("\"action\":\"$action\"") && it.contains(reason) }

  /** The callId of the call that the classroom's console just placed. */
  fun classroomCalls(classId: String): String {
    gateway.command("call $classId")
    // The command prints "sent: " followed by the invite it pushed, so the newest such line
    // carries the new callId.
    return JSONObject(console.last { it.startsWith("sent:") }.removePrefix("sent: ")).getString("callId")
  }

  fun config(vararg pairs: Pair<String, Any>) = JSONObject().put("url", gateway.url).put("token", "teacher-token").put("classId", "1001")
    .apply { pairs.forEach { put(it.first, it.second) } }.toString()
}

/** A gateway that the test speaks for: it accepts any identity, keeps what it hears and sends what it is given. */
class Wire(port: Int = 0) : WebSocketListener() {
  val heard = CopyOnWriteArrayList<JSONObject>()
  private val connections = CopyOnWriteArrayList<WebSocket>()
  private val server = MockWebServer()
  val port get() = server.port

  init {
    // Every request, on any path, is upgraded to a WebSocket served by this listener.
    server.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(this@Wire) }
    server.start(InetAddress.getByName("127.0.0.1"), port)
  }

  override fun onOpen(webSocket: WebSocket, response: Response) { connections.add(webSocket) }
  override fun onMessage(webSocket: WebSocket, text: String) {
    heard.add(JSONObject(text))
    if (heard.last().optString("type") == "identity") webSocket.send("""{"type":"identity:accepted"}""")
  }

  /**
   * The peer's close is answered with the same code so that the socket finishes closing.
   */
  override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = webSocket.close(code, null).let {}

  fun push(value: JSONObject) = connections.forEach { it.send(value.toString()) }
  fun stop() = server.shutdown()
}
