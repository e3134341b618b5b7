package host

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.time.Duration
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreProvider

/**
 * The start: hosts the plug-in as uni-app would, under Robolectric. The page is an Activity whose
 * content is a WebView; each line of standard input calls a ByJs function of IndexKt
 * (`<function> <arguments as JSON array items>`) or acts as the user: `screen`, `tap <text>`,
 * `notifications`, `press <id> <action title|content|fullscreen>`, `wait <ms>`. Between lines the
 * main looper runs on the real clock, and services and activities that the code starts are run as
 * Android would run them. End of input ends it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class ConsoleHost {
  companion object {
    /** A screen's views, each with its depth under the content view. */
    @JvmStatic
    fun views(activity: Activity): List<Pair<View, Int>> {
      fun walk(view: View, depth: Int): List<Pair<View, Int>> =
        listOf(view to depth) + if (view is ViewGroup) (0 until view.childCount).flatMap { walk(view.getChildAt(it), depth + 1) } else emptyList()
      return walk(activity.findViewById<View>(android.R.id.content)!!, 0)
    }
  }

  class PageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(PageWebView(this))
    }
  }

  /** Robolectric's WebView neither measures nor takes its frame; the page's fills the screen as on a phone. */
  class PageWebView(context: Context) : WebView(context) {
    override fun onMeasure(widthSpec: Int, heightSpec: Int) = setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec))
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) { mLeft = l; mTop = t; mRight = r; mBottom = b }
  }

  private val app = RuntimeEnvironment.getApplication()
  private val activities = mutableListOf<ActivityController<out Activity>>()
  private val services = LinkedHashMap<String, ServiceController<out Service>>()
  private val realStart = Instant.now()
  private val androidStart = SystemClock.uptimeMillis()
  private var startId = 0
  private val callback = object : UTSCallback() {
    override fun invoke(vararg args: Any?): Any? = println("callback: " + args.joinToString())
  }

  @Test
  fun run() {
    AndroidKeyStoreProvider.register()
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    activities.add(Robolectric.buildActivity(PageActivity::class.java).setup())
    UTSAndroid.uniActivity = activities[0].get()
    val lines = LinkedBlockingQueue<String>()
    Thread { generateSequence(::readLine).forEach(lines::put); lines.put("\u0000") }.apply { isDaemon = true }.start()
    println("ready: the page is open")
    while (true) {
      val line = lines.poll(20, TimeUnit.MILLISECONDS)?.trim()
      if (line == "\u0000") break
      if (!line.isNullOrEmpty()) try { command(line) } catch (error: Throwable) { println("error: $error") }
      pump()
    }
  }

  private fun command(line: String) {
    val name = line.substringBefore(' ')
    val rest = line.substringAfter(' ', "").trim()
    when (name) {
      "wait" -> { val until = Instant.now().plusMillis(rest.toLong()); while (Instant.now() < until) { pump(); Thread.sleep(10) } }
      "screen" -> screen()
      "tap" -> (views(top() ?: return println("no screen")).map { it.first }.firstOrNull { (it as? TextView)?.text?.toString() == rest } ?: return println("nothing shows $rest")).performClick()
      "notifications" -> notifications()
      "press" -> press(rest.substringBefore(' ').toInt(), rest.substringAfter(' ', "content"))
      else -> call(name, JSONArray("[$rest]"))
    }
  }

  /** Calls a ByJs function of IndexKt with the arguments converted to its parameter types. */
  private fun call(name: String, arguments: JSONArray) {
    val method = Class.forName("uts.sdk.modules.xlbNativeWebrtc.IndexKt").methods.firstOrNull { it.name == name }
      ?: return println("no such function: $name")
    val values = method.parameterTypes.mapIndexed { index, type ->
      when {
        type == UTSCallback::class.java -> callback
        type == Boolean::class.javaPrimitiveType -> arguments.getBoolean(index)
        Number::class.java.isAssignableFrom(type) -> arguments.get(index) as Number
        else -> arguments.getString(index)
      }
    }
    val result = method.invoke(null, *values.toTypedArray())
    println("$name -> " + if (method.returnType == Void.TYPE) "done" else result)
  }

  /** Runs the main looper up to the real clock, then starts, stops and shows what the code asked for. */
  private fun pump() {
    val behind = Duration.between(realStart, Instant.now()).toMillis() - (SystemClock.uptimeMillis() - androidStart)
    val looper = shadowOf(Looper.getMainLooper())
    looper.idleFor(Duration.ofMillis(behind.coerceAtLeast(0)))
    val shadow = shadowOf(app)
    while (true) {
      val intent = shadow.nextStartedService ?: break
      val name = intent.component?.className ?: continue
      val running = services[name]
      @Suppress("UNCHECKED_CAST")
      if (running == null) services[name] = Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().startCommand(0, ++startId)
      else running.get().onStartCommand(intent, 0, ++startId)
    }
    looper.idle()
    while (true) services.remove((shadow.nextStoppedService ?: break).component?.className)?.destroy()
    services.values.filter { shadowOf(it.get()).isStoppedBySelf }.forEach { services.values.remove(it); it.destroy() }
    while (true) open(shadow.nextStartedActivity ?: break)
    activities.filter { it.get().isFinishing }.forEach { activities.remove(it); it.pause().stop().destroy() }
  }

  private fun open(intent: Intent) {
    val name = intent.component?.className
    val type = name?.let { runCatching { Class.forName(it) }.getOrNull() }
    if (type == null || !Activity::class.java.isAssignableFrom(type)) return println("system screen: ${intent.action} ${intent.data ?: intent.extras?.keySet()?.joinToString() ?: ""}")
    val top = activities.lastOrNull()
    if (top != null && top.get().javaClass == type) return top.newIntent(intent).let {}
    @Suppress("UNCHECKED_CAST")
    activities.add(Robolectric.buildActivity(type as Class<Activity>, intent).setup())
    println("opened: ${type.simpleName}")
  }

  private fun top() = activities.lastOrNull()?.get()

  private fun screen() {
    val activity = top() ?: return println("no screen")
    println("screen: ${activity.javaClass.simpleName}")
    for ((view, depth) in views(activity).drop(1)) {
      val at = IntArray(2).also(view::getLocationOnScreen)
      val shown = when (view.visibility) { View.VISIBLE -> "visible"; View.GONE -> "gone"; else -> "invisible" }
      val text = (view as? TextView)?.let { " \"${it.text}\"" + if (it.hasOnClickListeners()) " (button)" else "" } ?: ""
      println("  ".repeat(depth) + "${view.javaClass.simpleName} $shown ${view.width}x${view.height} at ${at[0]},${at[1]}$text")
    }
  }

  /** A notification's actions by title, with the answer and decline of a call style. */
  private fun actions(notification: Notification): Map<String, PendingIntent> {
    val system = Resources.getSystem()
    fun label(name: String, fallback: String) = system.getIdentifier(name, "string", "android").let { if (it == 0) fallback else system.getString(it) }
    val call = listOfNotNull(
      notification.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)?.let { label("call_notification_decline_action", "Decline") to it },
      notification.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)?.let { label("call_notification_answer_action", "Answer") to it })
    return (notification.actions.orEmpty().map { it.title.toString() to it.actionIntent } + call).toMap()
  }

  private fun notifications() {
    val manager = app.getSystemService(NotificationManager::class.java)
    for (posted in shadowOf(manager).activeNotifications) {
      val extras = posted.notification.extras
      println("notification ${posted.id}: ${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)} | actions: ${actions(posted.notification).keys.joinToString()}")
    }
  }

  private fun press(id: Int, what: String) {
    val manager = app.getSystemService(NotificationManager::class.java)
    val notification = shadowOf(manager).activeNotifications.firstOrNull { it.id == id }?.notification ?: return println("no notification $id")
    val intent = when (what) {
      "content" -> notification.contentIntent
      "fullscreen" -> notification.fullScreenIntent
      else -> actions(notification)[what]
    } ?: return println("notification $id has no $what")
    intent.send()
    println("pressed: $what")
  }
}
