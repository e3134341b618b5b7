/*
 * Keeps a background voice-call receiver's session in app storage and starts or stops its
 * foreground service. The session JSON is encrypted with an AES-GCM key held in the Android
 * keystore under the same alias as the preferences file. start and stop change the stored session
 * and drive the service, state reports status and permissions, and openCall and settings open the
 * call screen or the system settings. The status text and connection flag live only in memory and
 * are changed through update.
 */
package uts.sdk.modules.xlbNativeWebrtc

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import java.security.KeyStore

import org.json.JSONObject

class NativeVoiceReceiver private constructor() {
    companion object {
        private const val PREF = "xlb-voice-receiver"

        /**
         * Status text shown by state; it resets to this value whenever the process restarts.
         */
        private var status = "后台来电未开启"

        private var connected = false

        /**
         * Cached application context, set by state and start, so that stop can run without an
         * Activity.
         */
        private var appContext: Context? = null

        /**
         * The running NativeVoiceReceiverService registers itself here and clears it when
         * destroyed; null means no running service is known.
         */
        internal var service: NativeVoiceReceiverService? = null

        /**
         * Returns the existing keystore entry when present, otherwise generates one, so every
         * encrypt and decrypt uses the same key across calls and process restarts.
         */
        private fun key(): SecretKey = KeyStore.getInstance("AndroidKeyStore").run {
            load(null)
            (getKey(PREF, null) as? SecretKey) ?: KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            ).run {
                init(
                    KeyGenParameterSpec.Builder(
                        PREF,
                        KeyProperties.PURPOSE_ENCRYPT or
                            KeyProperties.PURPOSE_DECRYPT
                    ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build()
                )
                generateKey()
            }
        }

        /**
         * Returns null when no session is stored, and also on any decode, key, authentication-tag
         * or JSON failure, so callers cannot tell corrupt data from absent data.
         */
        internal fun config(context: Context): JSONObject? = try {
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString("session", null)?.let { value ->
                    // Stored session is the 12-byte GCM IV followed by the ciphertext
                    val bytes = Base64.decode(value, Base64.NO_WRAP)
                    Cipher.getInstance("AES/GCM/NoPadding").run {
                        init(
                            Cipher.DECRYPT_MODE,
                            key(),
                            GCMParameterSpec(128, bytes.copyOfRange(0, 12))
                        )
                        // The plaintext is decoded as UTF-8, matching the toByteArray encoding
                        // used in start.
                        JSONObject(String(doFinal(bytes.copyOfRange(12, bytes.size))))
                    }
                }
        } catch (_: Exception) {
            null
        }

        /**
         * Defaults to false; start sets it to true and stop clears it.
         */
        internal fun enabled(context: Context) =
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("enabled", false)

        /**
         * Only writes memory; nothing here persists these values.
         */
        internal fun update(value: String, ready: Boolean) {
            status = value
            connected = ready
        }

        @JvmStatic
        fun state(activity: Activity): String {
            // Caching the context here lets a later stop work even if start was never called in
            // this process.
            appContext = activity.applicationContext
            val manager = activity.getSystemService(NotificationManager::class.java)
            return JSONObject()
                .put("enabled", enabled(activity))
                .put("connected", connected)
                .put("status", status)
                .put(
                    "notifications",
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Below API 24 there is no per-app check, so these values are reported as
                        // allowed.
                        manager.areNotificationsEnabled()
                    } else {
                        true
                    }
                )
                .put(
                    "fullScreen",
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        manager.canUseFullScreenIntent()
                    } else {
                        true
                    }
                )
                .toString()
        }

        /**
         * Synchronized on the companion, so concurrent starts cannot interleave reading the old
         * session with writing the new one.
         */
        @JvmStatic
        @Synchronized
        fun start(activity: Activity, configJson: String): Boolean {
            try {
                val requestJson = JSONObject(configJson)
                val url = requestJson.getString("url")
                val token = requestJson.getString("token")
                if (token.isBlank() || token.length > 16000 ||
                    (!url.startsWith("wss://") &&
                        !Regex("^ws://127\\.0\\.0\\.1:[0-9]+/.*").matches(url))
                ) return false
                // Read before the overwrite so the new url and token can be compared with the
                // previous ones.
                val old = config(activity)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.ENCRYPT_MODE, key())
                }
                // No IV is supplied, so the cipher creates one; it is prepended so config can
                // split it back off.
                val encrypted = cipher.iv + cipher.doFinal(requestJson.toString().toByteArray())
                appContext = activity.applicationContext
                activity.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                    .putString("session", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .putBoolean("enabled", true).apply()
                // The new JSON is already saved, but a running service with the same url and token
                // is not restarted, even if other fields changed.
                if (service != null && old?.optString("token") == token &&
                    old?.optString("url") == url
                ) return true
                service?.closeReceiver()
                val intent = Intent(activity, NativeVoiceReceiverService::class.java)
                // From API 26 a background start must use startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(intent)
                } else {
                    activity.startService(intent)
                }
                status = "正在连接教室来电服务"
                return true
            } catch (_: Exception) {
                status = "无法开启后台来电，请检查系统权限"
                return false
            }
        }

        /**
         * start runs only if the receiver was enabled before, so this never turns on a receiver
         * the user stopped.
         */
        @JvmStatic
        fun resume(activity: Activity, configJson: String) =
            enabled(activity) && start(activity, configJson)

        @JvmStatic
        fun stop() {
            // If neither context is known, the method returns without clearing or stopping
            // anything.
            val context = appContext ?: service ?: return
            // Clears the session and the enabled flag; the keystore key stays.
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear()
                .apply()
            service?.closeReceiver()
            context.stopService(Intent(context, NativeVoiceReceiverService::class.java))
            status = "后台来电已关闭"
            connected = false
        }

        @JvmStatic
        fun openCall(activity: Activity, callId: String): Boolean {
            // Opens the screen only when the service knows this callId.
            if (service?.incoming(callId) == null) return false
            activity.startActivity(
                Intent(activity, NativeVoiceIncomingActivity::class.java)
                    .putExtra("callId", callId)
            )
            return true
        }

        @JvmStatic
        fun settings(activity: Activity) {
            // The full-screen permission page opens only on API 34+ when that permission is
            // missing; otherwise the notification settings open.
            val full = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                !activity.getSystemService(NotificationManager::class.java)
                    .canUseFullScreenIntent()
            activity.startActivity(
                if (full) {
                    Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                } else {
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                }.also { intent ->
                    if (
                        intent.data == null &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                        intent.action == Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT
                    ) intent.data = Uri.parse("package:${activity.packageName}")
                }
            )
        }
    }
}
