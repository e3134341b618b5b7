/*
 * Runs a single audio-only WebRTC call through static entry points. start builds the factory, ICE
 * servers, peer connection and microphone track; createOffer, setAnswer and addCandidate carry the
 * offer/answer and candidate exchange; stop tears everything down and restores audio routing.
 * State changes are posted to one main-looper handler, so they run in call order on one thread. A
 * generation counter, bumped by each stop, lets queued work and peer callbacks from an earlier
 * call discard themselves. Results go out as typed events, pushed to an optional observer and also
 * queued as JSON for drainEvents.
 */
package uts.sdk.modules.xlbNativeWebrtc

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.toString
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription

class NativeVoiceCall private constructor() {
  companion object {
    /**
     * Every method except emit and drainEvents posts its work here, so createOffer called after
     * start always runs after setup has finished.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Bounded FIFO of serialized events; emit drops the oldest entry once 200 are held, and
     * drainEvents empties it.
     */
    private val events = ConcurrentLinkedQueue<String>()
    @Volatile
    internal var eventObserver: ((String, String) -> Unit)? = null
    private var factory: PeerConnectionFactory? = null
    private var pc: PeerConnection? = null
    private var source: AudioSource? = null
    private var track: AudioTrack? = null
    private var manager: AudioManager? = null
    /**
     * Routing values captured at start and put back by stop.
     */
    private var previousMode = AudioManager.MODE_NORMAL
    private var previousSpeaker = false
    // Bumped on every stop(); callbacks captured with an older value are ignored.
    internal var generation = 0
    /**
     * Remote candidates that arrive before the answer is applied, held until remoteReady and
     * capped at 100.
     */
    internal val pending = mutableListOf<IceCandidate>()

    @JvmStatic
    fun start(activity: Activity, iceJson: String): Boolean {
      return startForService(activity, iceJson)
    }

    /**
     * Returns false only when RECORD_AUDIO is missing; otherwise returns true at once, and setup
     * reports its outcome later as a "ready" or "error" event.
     */
    internal fun startForService(context: Context, iceJson: String): Boolean {
      if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return false
      // stop bumps generation before the read below, so the captured value belongs to this call
      // alone.
      stop()
      val generationAtStart = generation
      handler.post p@ {
      // A stop issued between posting and running moves generation on, and this setup is then
      // skipped.
      if (generationAtStart != generation) return@p
      try {
        manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        previousMode = manager!!.mode
        previousSpeaker = manager!!.isSpeakerphoneOn
        manager!!.setMode(AudioManager.MODE_IN_COMMUNICATION)
        manager!!.setSpeakerphoneOn(true)
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions())
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        // Expects an array of objects with "urls" as a string or array, plus optional
        // "username"/"credential" that become empty strings when absent. For example,
        // [{"urls":["stun:a","stun:b"]}] yields one server with two URLs.
        val array = JSONArray(iceJson)
        val servers = mutableListOf<PeerConnection.IceServer>()
        var index = 0
        while (index < array.length()) {
          val item = array.getJSONObject(index)
          val urlsValue = item.get("urls")
          val urls = mutableListOf<String>()
          if (urlsValue is JSONArray) for (j in 0 until urlsValue.length()) urls.add(urlsValue.getString(j))
          else urls.add(urlsValue.toString(10))
          servers.add(PeerConnection.IceServer.builder(urls)
            .setUsername(item.optString("username"))
            .setPassword(item.optString("credential"))
            .createIceServer())
          index += 1
        }
        val config = PeerConnection.RTCConfiguration(servers)
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        pc = factory!!.createPeerConnection(config, object : PeerConnection.Observer {
          override fun onSignalingChange(s: PeerConnection.SignalingState) {}
          // State names are lowercased before emitting, for example CONNECTED becomes "connected".
          override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) { if (generationAtStart != generation) return
            emit("state", s.name.lowercase())
          }
          override fun onIceConnectionReceivingChange(r: Boolean) {}
          override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
          override fun onIceCandidate(c: IceCandidate) { if (generationAtStart != generation) return
            // Uses the same keys that addCandidate reads, so the remote side can feed this JSON
            // straight back.
            emit("candidate", JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex).toString())
          }
          override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
          override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) {}
          override fun onAddStream(stream: MediaStream) { if (generationAtStart != generation) return
            // Remote audio is enabled from whichever of the stream, track or transceiver callbacks
            // fires.
            for (remoteTrack in stream.audioTracks) remoteTrack.setEnabled(true)
          }
          override fun onRemoveStream(stream: MediaStream) {}
          override fun onDataChannel(channel: DataChannel) {}
          override fun onRenegotiationNeeded() {}
          override fun onAddTrack(receiver: RtpReceiver, streams: Array<MediaStream>) { if (generationAtStart != generation) return
            (receiver.track() as? AudioTrack)?.setEnabled(true)
          }
          override fun onRemoveTrack(receiver: RtpReceiver) {}
          override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {}
          override fun onTrack(t: RtpTransceiver) { if (generationAtStart != generation) return
            (t.receiver.track() as? AudioTrack)?.setEnabled(true)
          }
          override fun onStandardizedIceConnectionChange(s: PeerConnection.IceConnectionState) {}
          override fun onIceCandidateError(e: IceCandidateErrorEvent) {}
        })
        // A null peer goes to the catch block, which emits an error and calls stop to release the
        // factory and restore audio.
        if (pc == null) throw IllegalStateException("peer creation failed")
        val constraints = MediaConstraints()
        constraints.optional.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
        constraints.optional.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
        constraints.optional.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
        source = factory!!.createAudioSource(constraints)
        track = factory!!.createAudioTrack("voice-audio", source)
        // The track is attached during setup, so an offer created afterwards carries an audio
        // section.
        pc!!.addTrack(track, listOf("voice"))
        emit("ready")
      } catch (e: Exception) {
        emit("error", "无法启动语音，请检查麦克风权限与音频设备")
        // The stop bumps generation, so callbacks from the partly built connection are ignored.
        stop()
      }
    }
      return true
    }

    @JvmStatic
    fun setAnswer(sdp: String) {
      handler.post {
        // With no peer the answer is dropped, not stored for later.
        val connection = pc ?: return@post
        val startGeneration = generation
        connection.setRemoteDescription(object : VoiceSdpObserver() {
          // Runs on the main thread, where addCandidate buffers, so no candidate lands between
          // the copy and the clear.
          override fun onSetSuccess() { handler.post p@ { if (startGeneration != generation) return@p
            remoteReady = true
            // Buffered candidates are applied in arrival order, then direct adds take over via
            // remoteReady.
            for (candidate in pending.toList()) connection.addIceCandidate(candidate)
            pending.clear()
          } }
          override fun onSetFailure(e: String) {
            if (startGeneration != generation) return
            emit("error", "远端音频协商失败")
          }
        }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
      }
    }

    @JvmStatic
    fun addCandidate(json: String) {
      handler.post {
        try {
          val value = JSONObject(json)
          val candidate = IceCandidate(value.optString("sdpMid"), value.optInt("sdpMLineIndex"), value.getString("candidate"))
          // A missing sdpMLineIndex becomes 0 through optInt, and a missing "candidate" throws
          // into the error event. The 101st and later early candidates are silently dropped.
          if (remoteReady) pc?.addIceCandidate(candidate) else if (pending.size < 100) pending.add(candidate)
        } catch (e: Exception) {
          emit("error", "无效网络候选")
        }
      }
    }

    @JvmStatic
    fun speaker(value: Boolean) {
      handler.post {
        // Has no effect before start sets manager or after stop clears it.
        manager?.setSpeakerphoneOn(value)
      }
    }

    @JvmStatic
    fun mute(value: Boolean) {
      handler.post {
        // Muting disables the local track only; the source keeps running and unmuting re-enables
        // the same track.
        track?.setEnabled(!value)
      }
    }

    @JvmStatic
    fun createOffer() {
      handler.post {
        val startGeneration = generation
        val connection = pc ?: return@post
        connection.createOffer(object : VoiceSdpObserver() {
          override fun onCreateSuccess(description: SessionDescription) { if (startGeneration != generation) return
            connection.setLocalDescription(object : VoiceSdpObserver() {
              // The offer is emitted only after the local description is applied, so the SDP sent
              // matches the peer's state.
              override fun onSetSuccess() { if (startGeneration == generation) emit("offer", description.description) }
              override fun onSetFailure(e: String) {
                if (startGeneration != generation) return
                emit("error", "本地音频协商失败")
              }
            }, description)
          }
          override fun onCreateFailure(e: String) {
            if (startGeneration != generation) return
            emit("error", "无法创建音频连接")
          }
        }, MediaConstraints())
      }
    }

    @JvmStatic
    fun stop() {
      // Incremented on the caller's thread before teardown is queued, so setups and callbacks
      // already waiting see a newer value and bail out.
      generation += 1
      handler.post {
        track?.setEnabled(false)
        // The connection is closed and disposed before the track, source and factory it was built
        // from.
        pc?.close()
        pc?.dispose()
        pc = null
        track?.dispose()
        track = null
        source?.dispose()
        source = null
        factory?.dispose()
        factory = null
        // Speaker and mode are restored from the values saved at start; this is skipped when no
        // call set manager.
        manager?.setSpeakerphoneOn(previousSpeaker)
        manager?.setMode(previousMode)
        manager = null
        pending.clear()
        // A later call buffers its candidates again until its own answer is set.
        remoteReady = false
      }
    }

    internal var remoteReady = false
    internal fun emit(type: String, value: String = "") {
      // The observer runs on whichever thread called emit, which for peer callbacks is not
      // necessarily the main thread.
      if (events.size >= 200) events.poll()
      events.add(JSONObject().put("type", type).put("value", value).toString())
      eventObserver?.invoke(type, value)
    }

    @JvmStatic
    fun drainEvents(): String {
      val array = JSONArray()
      var item = events.poll()
      while (item != null) {
        array.put(JSONObject(item))
        item = events.poll()
      }
      return array.toString()
    }
  }
}
