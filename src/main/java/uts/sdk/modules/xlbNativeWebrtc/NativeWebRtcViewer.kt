/*
 * Shows a receive-only WebRTC video and audio stream in a native overlay laid over an activity's
 * content, placed relative to the largest visible WebView. A caller runs start, then createOffer,
 * picks up the applied offer with takeLocalOffer, and feeds the remote answer and candidates back
 * through setRemoteDescription and addIceCandidate. All state sits in the companion object, and
 * view and peer work is posted to the main-thread handler, so those steps run in the order they
 * were requested. Each event goes both to the listener and to a JSON queue that drainEvents
 * empties. stop removes the peer and the views but keeps the factory and EGL context for the next
 * start.
 */
package uts.sdk.modules.xlbNativeWebrtc

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

class NativeWebRtcViewer private constructor() {
    companion object {
        /**
         * View and peer-connection work is funnelled through this main-looper handler; WebRTC
         * observer callbacks arrive on WebRTC's own threads and post here before touching views or
         * track fields.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        private var activity: Activity? = null
        private var listener: NativeWebRtcListener? = null
        private var overlay: FrameLayout? = null
        private var rootView: FrameLayout? = null
        private var renderer: SurfaceViewRenderer? = null
        private var statusView: TextView? = null
        private var fullscreenButton: TextView? = null
        private var muteButton: TextView? = null
        private var eglBase: EglBase? = null
        private var factory: PeerConnectionFactory? = null
        private var peerConnection: PeerConnection? = null
        private var remoteVideoTrack: VideoTrack? = null
        private var remoteAudioTrack: AudioTrack? = null
        /**
         * Starts muted, so incoming audio stays disabled until the mute button is tapped;
         * closePeerOnly sets it back to true for every new connection.
         */
        private var audioMuted = true
        /**
         * Remote candidates wait here while remoteDescriptionReady is false, and are flushed once
         * the remote description has been applied.
         */
        private val pendingCandidates = CopyOnWriteArrayList<IceCandidate>()
        /**
         * Holds each emitted event as a JSON string until drainEvents polls it out; start clears
         * it so a new session never sees old events.
         */
        private val eventQueue = ConcurrentLinkedQueue<String>()
        private var remoteDescriptionReady = false
        /**
         * Volatile because the offer is written on a WebRTC callback thread and read by
         * takeLocalOffer on the caller's thread.
         */
        @Volatile
        private var pendingLocalOfferType = ""
        @Volatile
        private var pendingLocalOfferSdp = ""
        /**
         * Set only after main-thread initialisation succeeds; createOffer refuses to run until
         * then.
         */
        private var started = false
        private var fullscreen = false
        /**
         * Requested bounds in dp; they are kept even while fullscreen so applyBounds can restore
         * them on exit.
         */
        private var leftDp = 0
        private var topDp = 0
        private var widthDp = 1
        private var heightDp = 1

        /**
         * Stores host and listener at once but builds the factory and overlay later on the main
         * thread, so the true return value only means the work was queued; success or failure
         * arrives as a "ready" or "error" event.
         */
        @JvmStatic
        fun start(host: Activity, left: Int, top: Int, width: Int, height: Int, callback: NativeWebRtcListener): Boolean {
            activity = host
            listener = callback
            eventQueue.clear()
            leftDp = left
            topDp = top
            // Width and height are clamped to at least 1 dp, e.g. a width of 0 or -5 becomes 1, so
            // applyBounds is never given a zero or negative size from here.
            widthDp = width.coerceAtLeast(1)
            heightDp = height.coerceAtLeast(1)
            mainHandler.post {
                try {
                    ensureFactory(host)
                    ensureOverlay(host)
                    applyBounds()
                    overlay?.visibility = View.VISIBLE
                    setStatusText("正在连接实时信令服务器…", false)
                    started = true
                    emit("ready", "原生 WebRTC 播放器已就绪")
                } catch (error: Throwable) {
                    started = false
                    emit("error", "原生播放器初始化失败：" + (error.message ?: error.javaClass.simpleName))
                }
            }
            return true
        }

        /**
         * Bounds are always stored, but they are only applied outside fullscreen; toggling
         * fullscreen off calls applyBounds, which then uses the latest values.
         */
        @JvmStatic
        fun move(left: Int, top: Int, width: Int, height: Int) {
            leftDp = left
            topDp = top
            widthDp = width.coerceAtLeast(1)
            heightDp = height.coerceAtLeast(1)
            if (!fullscreen) {
                mainHandler.post { applyBounds() }
            }
        }

        @JvmStatic
        fun createOffer() {
            mainHandler.post {
                try {
                    if (!started) {
                        emit("error", "原生播放器尚未初始化")
                        return@post
                    }
                    closePeerOnly()
                    setStatusText("正在建立 P2P/中继通道…", false)
                    // ICE config gathers on all networks and keeps gathering after the first
                    // round, with unified-plan SDP to match the transceivers added below.
                    val config = PeerConnection.RTCConfiguration(iceServers())
                    config.iceTransportsType = PeerConnection.IceTransportsType.ALL
                    config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                    config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                    config.candidateNetworkPolicy = PeerConnection.CandidateNetworkPolicy.ALL
                    val connection = factory?.createPeerConnection(config, PeerObserver())
                    if (connection == null) {
                        emit("error", "无法创建原生 WebRTC 通道")
                        return@post
                    }
                    peerConnection = connection
                    // Two receive-only transceivers, video then audio, so the offer asks for both
                    // media kinds and sends nothing from this device.
                    connection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
                    connection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
                    val constraints = MediaConstraints()
                    constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
                    constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                    // The create-then-apply chain runs in WebRTC callbacks; failures at either
                    // stage become "error" events and leave no offer pending.
                    connection.createOffer(object : SimpleSdpObserver() {
                        override fun onCreateSuccess(description: SessionDescription) {
                            connection.setLocalDescription(object : SimpleSdpObserver() {
                                override fun onSetSuccess() {
                                    // The offer is published only after setLocalDescription
                                    // succeeds, so the SDP handed out is the one actually applied
                                    // to the connection. setStatusText touches views, so it is
                                    // posted to the main thread.
                                    pendingLocalOfferType = description.type.canonicalForm()
                                    pendingLocalOfferSdp = description.description
                                    Log.i("XlbNativeWebRtc", "local offer ready, sdpLength=" + description.description.length)
                                    mainHandler.post { setStatusText("视频协商请求已生成，正在通知教室电脑…", false) }
                                    // The event carries only the SDP type; the SDP itself must be
                                    // fetched with takeLocalOffer.
                                    emit("offer-ready", pendingLocalOfferType)
                                }

                                override fun onSetFailure(error: String) {
                                    emit("error", "设置本地视频协商信息失败：" + error)
                                }
                            }, description)
                        }

                        override fun onCreateFailure(error: String) {
                            emit("error", "创建视频协商信息失败：" + error)
                        }
                    }, constraints)
                } catch (error: Throwable) {
                    emit("error", "建立原生 WebRTC 通道失败：" + (error.message ?: error.javaClass.simpleName))
                }
            }
        }

        /**
         * Synchronized so concurrent callers cannot both read the same offer; it hands out {type,
         * sdp} once and clears it, so a second call returns "" until createOffer produces a new
         * one. A blank type defaults to "offer".
         */
        @JvmStatic
        @Synchronized
        fun takeLocalOffer(): String {
            if (pendingLocalOfferSdp.isBlank()) return ""
            val result = JSONObject().put("type", if (pendingLocalOfferType.isBlank()) "offer" else pendingLocalOfferType).put("sdp", pendingLocalOfferSdp).toString()
            pendingLocalOfferType = ""
            pendingLocalOfferSdp = ""
            return result
        }

        /**
         * Each event is handed to the listener as it happens and also queued for polling. This
         * returns a JSON array of every queued event ("[]" when none) and empties the queue. Each
         * item has type, value1, value2 and index.
         */
        @JvmStatic
        fun drainEvents(): String {
            // Polls until the queue is empty, so events added by other threads during the loop are
            // included as long as they land before the final poll.
            val array = JSONArray()
            while (true) {
                val item = eventQueue.poll() ?: break
                array.put(JSONObject(item))
            }
            return array.toString()
        }

        @JvmStatic
        fun setRemoteDescription(type: String, sdp: String) {
            mainHandler.post {
                val connection = peerConnection ?: return@post
                // The type match ignores case, so "Answer" maps to ANSWER; any unknown type also
                // falls back to ANSWER.
                val sessionType = when (type.lowercase()) {
                    "offer" -> SessionDescription.Type.OFFER
                    "pranswer" -> SessionDescription.Type.PRANSWER
                    else -> SessionDescription.Type.ANSWER
                }
                connection.setRemoteDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        // This runs on the main thread, where setStatusText may touch views and
                        // addIceCandidate buffers, so no candidate arrives between the snapshot
                        // and the clear. It goes ahead of the posts from the track callbacks, so
                        // the statuses keep their order.
                        mainHandler.postAtFrontOfQueue {
                            remoteDescriptionReady = true
                            // Candidates that arrived before the remote description was set are
                            // flushed here.
                            val candidates = pendingCandidates.toList()
                            pendingCandidates.clear()
                            // Flushed candidates go in arrival order, before any candidate that is
                            // posted after this block.
                            candidates.forEach { candidate -> connection.addIceCandidate(candidate) }
                            setStatusText("视频通道协商完成，正在连接…", false)
                        }
                    }

                    override fun onSetFailure(error: String) {
                        emit("error", "接收教室视频协商信息失败：" + error)
                    }
                }, SessionDescription(sessionType, sdp))
            }
        }

        @JvmStatic
        fun addIceCandidate(sdpMid: String, sdpMLineIndex: Int, candidate: String) {
            // The candidate object is built on the caller's thread; buffering or delivery happens
            // on the main thread, where remoteDescriptionReady is read.
            val iceCandidate = IceCandidate(if (sdpMid.isBlank()) null else sdpMid, sdpMLineIndex, candidate)
            mainHandler.post {
                // Candidates are dropped when no peer exists.
                val connection = peerConnection ?: return@post
                if (!remoteDescriptionReady) {
                    pendingCandidates.add(iceCandidate)
                } else {
                    connection.addIceCandidate(iceCandidate)
                }
            }
        }

        @JvmStatic
        fun updateStatus(message: String) {
            mainHandler.post { setStatusText(message, false) }
        }

        @JvmStatic
        fun show() {
            mainHandler.post {
                overlay?.visibility = View.VISIBLE
                applyBounds()
            }
        }

        @JvmStatic
        fun hide() {
            mainHandler.post {
                overlay?.visibility = View.GONE
            }
        }

        @JvmStatic
        fun stop() {
            mainHandler.post {
                closePeerOnly()
                renderer?.release()
                renderer = null
                (overlay?.parent as? ViewGroup)?.removeView(overlay)
                overlay = null
                statusView = null
                fullscreenButton = null
                muteButton = null
                rootView = null
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                activity = null
                listener = null
                started = false
                fullscreen = false
            }
        }

        /**
         * The EGL context is created at most once and shared by the codec factories and the
         * renderer in ensureOverlay; WebRTC is initialised and the factory built only on the first
         * successful call.
         */
        private fun ensureFactory(host: Activity) {
            if (eglBase == null) {
                eglBase = createEglBaseCompat()
            }
            if (factory != null) return
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(host.applicationContext)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions()
            )
            factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase!!.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase!!.eglBaseContext))
                .createPeerConnectionFactory()
        }

        /**
         * Tries each holder class in turn and returns the first create() result that is an
         * EglBase; if neither works, it throws with the last error, which start turns into an
         * "error" event.
         */
        @Suppress("DEPRECATION")
        private fun createEglBaseCompat(): EglBase {
            // Look up the static create() reflectively, first in the desugared "$-CC" holder, then on EglBase itself.
            val holders = arrayOf("org.webrtc.EglBase\$-CC", "org.webrtc.EglBase")
            var lastError: Throwable? = null
            for (holderName in holders) {
                try {
                    val method = Class.forName(holderName).getDeclaredMethod("create")
                    method.isAccessible = true
                    val base = method.invoke(null)
                    // A result that is not an EglBase moves on to the next holder without
                    // recording an error.
                    if (base is EglBase) return base
                } catch (error: Throwable) {
                    lastError = error
                }
            }
            throw IllegalStateException("Unable to create a compatible WebRTC EGL context", lastError)
        }

        /**
         * Runs once per overlay; later starts reuse the existing views until stop clears them.
         */
        private fun ensureOverlay(host: Activity) {
            if (overlay != null) return
            val content = host.findViewById<FrameLayout>(android.R.id.content)
            rootView = content
            val container = FrameLayout(host)
            container.setBackgroundColor(Color.rgb(5, 6, 8))
            // Clickable and focusable so touches on the overlay are consumed instead of reaching
            // the views beneath it.
            container.isClickable = true
            container.isFocusable = true
            val videoView = SurfaceViewRenderer(host)
            // Media-overlay Z order places the video surface above other surface views while the
            // status text and buttons are still drawn over it.
            videoView.setZOrderMediaOverlay(true)
            videoView.setEnableHardwareScaler(true)
            videoView.init(eglBase!!.eglBaseContext, object : RendererCommon.RendererEvents {
                // Called off the main thread, so hiding the status text and the "connected" event
                // are posted.
                override fun onFirstFrameRendered() {
                    mainHandler.post {
                        statusView?.visibility = View.GONE
                        emit("connected", "WebRTC 实时画面已连接")
                    }
                }

                override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int) {
                }
            })
            container.addView(videoView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            val status = TextView(host)
            status.text = "正在初始化原生播放器…"
            status.setTextColor(Color.rgb(220, 226, 236))
            status.textSize = 14f
            status.gravity = Gravity.CENTER
            status.setPadding(dp(24), dp(16), dp(24), dp(16))
            status.setBackgroundColor(Color.TRANSPARENT)
            // The status text is added after the renderer, so it covers the whole video area until
            // it is hidden.
            container.addView(status, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            val fullscreenButton = TextView(host)
            fullscreenButton.text = "全"
            fullscreenButton.setTextColor(Color.WHITE)
            fullscreenButton.textSize = 14f
            fullscreenButton.gravity = Gravity.CENTER
            fullscreenButton.setBackgroundColor(Color.argb(150, 0, 0, 0))
            fullscreenButton.setOnClickListener { toggleFullscreen() }
            val buttonSize = dp(44)
            // Both buttons anchor bottom-end; the mute button's 64 dp end margin is the 12 dp
            // margin plus the 44 dp button plus an 8 dp gap, placing it just left of the
            // fullscreen button.
            val buttonParams = FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.BOTTOM or Gravity.END)
            buttonParams.marginEnd = dp(12)
            buttonParams.bottomMargin = dp(12)
            container.addView(fullscreenButton, buttonParams)
            val muteButton = TextView(host)
            muteButton.text = "静"
            muteButton.setTextColor(Color.WHITE)
            muteButton.textSize = 14f
            muteButton.gravity = Gravity.CENTER
            muteButton.setBackgroundColor(Color.argb(150, 0, 0, 0))
            muteButton.setOnClickListener {
                // Without a received audio track the tap only shows a message; the mute state is
                // left unchanged.
                if (remoteAudioTrack == null) {
                    setStatusText("未收到教室声音，请检查教室麦克风", false)
                    return@setOnClickListener
                }
                // Each tap flips the state, e.g. from muted to unmuted, enabling the track and
                // switching the label.
                audioMuted = !audioMuted
                remoteAudioTrack?.setEnabled(!audioMuted)
                muteButton.text = if (audioMuted) "静" else "声"
            }
            val muteParams = FrameLayout.LayoutParams(dp(44), dp(44), Gravity.BOTTOM or Gravity.END)
            muteParams.marginEnd = dp(64)
            muteParams.bottomMargin = dp(12)
            container.addView(muteButton, muteParams)
            content.addView(container)
            overlay = container
            renderer = videoView
            statusView = status
            this.fullscreenButton = fullscreenButton
            this.muteButton = muteButton
        }

        /**
         * Does nothing without an activity; the flag flips first because applyBounds returns early
         * while fullscreen is true.
         */
        private fun toggleFullscreen() {
            val host = activity ?: return
            fullscreen = !fullscreen
            if (fullscreen) {
                host.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                // Fullscreen replaces the margins with match-parent params; the stored dp bounds
                // are untouched.
                overlay?.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                fullscreenButton?.text = "退"
            } else {
                host.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                applyBounds()
                fullscreenButton?.text = "全"
            }
        }

        /**
         * Positions the overlay at the stored dp offsets measured from the largest visible WebView
         * rather than from the content root.
         */
        private fun applyBounds() {
            if (fullscreen) return
            val content = rootView ?: return
            val webView = findLargestWebView(content)
            val contentLocation = IntArray(2)
            val webViewLocation = IntArray(2)
            content.getLocationOnScreen(contentLocation)
            webView?.getLocationOnScreen(webViewLocation)
            // Offsets are screen-position differences, e.g. content at y=80 and the WebView at
            // y=200 give offsetY=120; with topDp=10 and density 2, topMargin is 120 + 20 = 140 px.
            // Without a WebView the offsets are 0.
            val offsetX = if (webView != null) webViewLocation[0] - contentLocation[0] else 0
            val offsetY = if (webView != null) webViewLocation[1] - contentLocation[1] else 0
            val params = FrameLayout.LayoutParams(dp(widthDp), dp(heightDp))
            params.leftMargin = offsetX + dp(leftDp)
            params.topMargin = offsetY + dp(topDp)
            overlay?.layoutParams = params
            // Brought to front so views added later to the content root do not cover the video.
            overlay?.bringToFront()
        }

        /**
         * Walks the whole tree depth-first, including parent itself; only VISIBLE WebViews count,
         * a tie keeps the first found, and a zero-area view is never chosen because bestArea
         * starts at 0.
         */
        private fun findLargestWebView(parent: ViewGroup): WebView? {
            var best: WebView? = null
            var bestArea = 0L
            fun visit(view: View) {
                if (view is WebView && view.visibility == View.VISIBLE) {
                    // The area is computed as Long so large width times height cannot overflow
                    // Int.
                    val area = view.width.toLong() * view.height.toLong()
                    if (area > bestArea) {
                        best = view
                        bestArea = area
                    }
                }
                if (view is ViewGroup) {
                    for (index in 0 until view.childCount) {
                        visit(view.getChildAt(index))
                    }
                }
            }
            visit(parent)
            return best
        }

        /**
         * Resets all per-connection state but keeps the overlay and factory, so a new createOffer
         * can reuse them.
         */
        private fun closePeerOnly() {
            remoteAudioTrack?.setEnabled(false)
            remoteAudioTrack = null
            audioMuted = true
            muteButton?.text = "静"
            // The sink is removed before the peer closes so the renderer is no longer attached to
            // the old track.
            remoteVideoTrack?.removeSink(renderer)
            remoteVideoTrack = null
            peerConnection?.close()
            // close stops the connection and dispose frees its native resources; the field is then
            // nulled so later calls see no peer.
            peerConnection?.dispose()
            peerConnection = null
            pendingCandidates.clear()
            remoteDescriptionReady = false
            // Clearing the offer makes takeLocalOffer return "" instead of an SDP from the closed
            // connection.
            pendingLocalOfferType = ""
            pendingLocalOfferSdp = ""
        }

        /**
         * With connected false the text is shown and also emitted as "status"; with true it is
         * hidden and no event is sent. Every call here passes false.
         */
        private fun setStatusText(message: String, connected: Boolean) {
            statusView?.text = message
            statusView?.visibility = if (connected) View.GONE else View.VISIBLE
            if (!connected) {
                emit("status", message)
            }
        }

        /**
         * Events are queued first, then passed to the listener; this runs on both the main thread
         * and WebRTC callback threads.
         */
        private fun emit(type: String, value1: String = "", value2: String = "", index: Int = 0) {
            // Stored as a JSON string so drainEvents can parse it back into an object for the
            // array.
            eventQueue.add(JSONObject().put("type", type).put("value1", value1).put("value2", value2).put("index", index).toString())
            listener?.onEvent(type, value1, value2, index)
        }

        private fun dp(value: Int): Int {
            // Falls back to density 1 when there is no activity, e.g. after stop.
            val scale = activity?.resources?.displayMetrics?.density ?: 1f
            // Rounds to the nearest pixel: 44 dp at density 2.75 is 121.0 + 0.5, giving 121.
            return (value * scale + 0.5f).toInt()
        }

        /**
         * Callbacks run on a WebRTC thread; only status, candidate and track callbacks do
         * anything, and view or field updates are posted to the main thread.
         */
        private class PeerObserver : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState) {
            }

            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                when (state) {
                    PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> mainHandler.post { setStatusText("视频通道已连接，正在等待首帧…", false) }
                    // Sent with emit instead of setStatusText, so the listener is told but the
                    // text on screen stays as it is.
                    PeerConnection.IceConnectionState.DISCONNECTED -> emit("status", "实时通道暂时中断，正在恢复…")
                    PeerConnection.IceConnectionState.FAILED -> emit("failed", "P2P/中继连接失败")
                    PeerConnection.IceConnectionState.CLOSED -> emit("closed", "实时视频通道已关闭")
                    else -> {
                    }
                }
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) {
            }

            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
            }

            override fun onStandardizedIceConnectionChange(state: PeerConnection.IceConnectionState) {
            }

            /**
             * Local candidates go out as "candidate" events with sdpMid in value1, the candidate
             * line in value2 and the m-line index in index, for the caller to forward.
             */
            override fun onIceCandidate(candidate: IceCandidate) {
                emit("candidate", candidate.sdpMid ?: "", candidate.sdp, candidate.sdpMLineIndex)
            }

            override fun onIceCandidateError(event: IceCandidateErrorEvent) {
            }

            override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {
            }

            override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) {
            }

            override fun onAddStream(stream: MediaStream) {
            }

            override fun onRemoveStream(stream: MediaStream) {
            }

            override fun onDataChannel(channel: DataChannel) {
            }

            override fun onRenegotiationNeeded() {
            }

            /**
             * Mirrors the ICE-state handler, so a single transition can emit its status or
             * "failed" event twice.
             */
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                when (state) {
                    PeerConnection.PeerConnectionState.CONNECTED -> mainHandler.post { setStatusText("视频通道已连接，正在等待首帧…", false) }
                    PeerConnection.PeerConnectionState.DISCONNECTED -> emit("status", "实时通道暂时中断，正在恢复…")
                    PeerConnection.PeerConnectionState.FAILED -> emit("failed", "P2P/中继连接失败")
                    else -> {
                    }
                }
            }

            /**
             * Audio tracks are stored and enabled according to the current mute state on the main
             * thread; video goes to attachRemoteVideoTrack.
             */
            override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
                val track = receiver.track()
                if (track is AudioTrack) {
                    mainHandler.post {
                        remoteAudioTrack = track
                        track.setEnabled(!audioMuted)
                    }
                    return
                }
                val videoTrack = track as? VideoTrack ?: return
                attachRemoteVideoTrack(videoTrack)
            }

            /**
             * Handles the same tracks as onAddTrack, since either callback may report them;
             * attaching the same video track twice removes the sink before adding it again, so it
             * is never added twice.
             */
            override fun onTrack(transceiver: RtpTransceiver) {
                val track = transceiver.receiver.track()
                if (track is AudioTrack) {
                    mainHandler.post {
                        remoteAudioTrack = track
                        track.setEnabled(!audioMuted)
                    }
                    return
                }
                val videoTrack = track as? VideoTrack ?: return
                attachRemoteVideoTrack(videoTrack)
            }

            /**
             * Detaches the previous track from the renderer before attaching the new one; without
             * a renderer only the status text changes.
             */
            private fun attachRemoteVideoTrack(track: VideoTrack) {
                mainHandler.post {
                    remoteVideoTrack?.removeSink(renderer)
                    remoteVideoTrack = track
                    track.setEnabled(true)
                    renderer?.let { track.addSink(it) }
                    setStatusText("已收到教室视频，正在渲染首帧…", false)
                }
            }

            /**
             * Only video tracks are handled; the field is cleared only if it still refers to this
             * exact track, so a newer track is left attached.
             */
            override fun onRemoveTrack(receiver: RtpReceiver) {
                val track = receiver.track() as? VideoTrack ?: return
                mainHandler.post {
                    renderer?.let { track.removeSink(it) }
                    if (remoteVideoTrack === track) remoteVideoTrack = null
                }
            }

        }

        /**
         * No-op base so each SDP callback site overrides only what it needs; failures not
         * overridden are dropped without an event.
         */
        open class SimpleSdpObserver : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription) {}
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String) {}
            override fun onSetFailure(error: String) {}
        }

        /**
         * Two STUN servers plus one TURN server over UDP and over TCP, so relaying can still work
         * where UDP is blocked; a new list is built on each createOffer.
         */
        private fun iceServers(): List<PeerConnection.IceServer> {
            return listOf(
                PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer(),
                PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
                PeerConnection.IceServer.builder("turn:203.0.113.10:3478?transport=udp").setUsername("TURN_USERNAME").setPassword("TURN_PASSWORD").createIceServer(),
                PeerConnection.IceServer.builder("turn:203.0.113.10:3478?transport=tcp").setUsername("TURN_USERNAME").setPassword("TURN_PASSWORD").createIceServer()
            )
        }
    }
}
