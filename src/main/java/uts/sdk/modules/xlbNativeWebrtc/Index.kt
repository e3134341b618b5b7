/*
 * Exposes the native WebRTC viewer, voice call, voice session and incoming-voice receiver to the
 * page as top-level functions, and each one hands its work to a singleton object. Entry points
 * that need an Android activity read UTSAndroid.uniActivity at call time and give up early when
 * none is attached. Events come back as strings that the page pulls through the drain functions,
 * and the WebRTC viewer also receives a listener when it starts. The page's WebRTC callback is
 * kept in nativeRtcCallback between start and stop. The ByJs variants forward unchanged to the
 * plain functions, except startNativeWebRtcByJs, which first wraps a UTSCallback into a Kotlin
 * function.
 */
package uts.sdk.modules.xlbNativeWebrtc

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.json.JSONObject

/**
 * Set by startNativeWebRtc and cleared by stopNativeWebRtc; it holds one callback at a time, so a
 * second start replaces the first.
 */
var nativeRtcCallback: ((payload: String) -> Unit)? = null

/**
 * Created once when the file loads, and the same instance is passed to every viewer start.
 */
val nativeRtcListener = XlbNativeRtcListener()

/**
 * Only checks that an activity is attached right now; it may be gone by the time startNativeWebRtc
 * runs, which then returns false.
 */
fun isNativeWebRtcAvailable(): Boolean {
    return UTSAndroid.uniActivity != null
}

/**
 * Each Number is truncated by toInt(), so a left of 10.7 becomes 10. The callback is stored before
 * the viewer is started, whatever start then returns.
 */
fun startNativeWebRtc(left: Number, top: Number, width: Number, height: Number, callback: (payload: String) -> Unit): Boolean {
    val activity = UTSAndroid.uniActivity ?: return false
    nativeRtcCallback = callback
    return NativeWebRtcViewer.start(activity, left.toInt(), top.toInt(), width.toInt(), height.toInt(), nativeRtcListener)
}

/**
 * Uses the same toInt() truncation as startNativeWebRtc and does not consult the activity.
 */
fun moveNativeWebRtc(left: Number, top: Number, width: Number, height: Number): Unit {
    NativeWebRtcViewer.move(left.toInt(), top.toInt(), width.toInt(), height.toInt())
}

fun createNativeWebRtcOffer(): Unit {
    NativeWebRtcViewer.createOffer()
}

fun takeNativeWebRtcOffer(): String {
    return NativeWebRtcViewer.takeLocalOffer()
}

fun drainNativeWebRtcEvents(): String {
    return NativeWebRtcViewer.drainEvents()
}

fun setNativeWebRtcAnswer(type: String, sdp: String): Unit {
    NativeWebRtcViewer.setRemoteDescription(type, sdp)
}

/**
 * The line index is truncated to Int the same way, so 1.9 becomes 1.
 */
fun addNativeWebRtcCandidate(sdpMid: String, sdpMLineIndex: Number, candidate: String): Unit {
    NativeWebRtcViewer.addIceCandidate(sdpMid, sdpMLineIndex.toInt(), candidate)
}

fun updateNativeWebRtcStatus(message: String): Unit {
    NativeWebRtcViewer.updateStatus(message)
}

fun showNativeWebRtc(): Unit {
    NativeWebRtcViewer.show()
}

fun hideNativeWebRtc(): Unit {
    NativeWebRtcViewer.hide()
}

/**
 * The viewer is stopped first, then the stored callback is dropped.
 */
fun stopNativeWebRtc(): Unit {
    NativeWebRtcViewer.stop()
    nativeRtcCallback = null
}

/**
 * Always true, with no activity check; startNativeVoiceCall can still return false when no
 * activity is attached.
 */
fun isNativeVoiceAvailable(): Boolean {
    return true
}

fun startNativeVoiceCall(iceJson: String): Boolean {
    val activity = UTSAndroid.uniActivity ?: return false
    return NativeVoiceCall.start(activity, iceJson)
}

fun drainNativeVoiceEvents(): String {
    return NativeVoiceCall.drainEvents()
}

fun createNativeVoiceOffer(): Unit {
    NativeVoiceCall.createOffer()
}

fun setNativeVoiceAnswer(sdp: String): Unit {
    NativeVoiceCall.setAnswer(sdp)
}

fun addNativeVoiceCandidate(candidate: String): Unit {
    NativeVoiceCall.addCandidate(candidate)
}

fun muteNativeVoice(muted: Boolean): Unit {
    NativeVoiceCall.mute(muted)
}

fun speakerNativeVoice(speaker: Boolean): Unit {
    NativeVoiceCall.speaker(speaker)
}

fun stopNativeVoiceCall(): Unit {
    NativeVoiceCall.stop()
}

/**
 * Always true as well; beginNativeVoiceSession returns false when no activity is attached.
 */
fun isNativeVoiceSessionAvailable(): Boolean {
    return true
}

fun beginNativeVoiceSession(configJson: String): Boolean {
    val activity = UTSAndroid.uniActivity ?: return false
    return NativeVoiceSession.begin(activity, configJson)
}

fun nativeVoiceSessionSnapshot(): String {
    return NativeVoiceSession.snapshot()
}

fun nativeVoiceSessionFailure(): String {
    return NativeVoiceSession.lastBeginFailure()
}

fun acceptNativeVoiceSession(): Unit {
    NativeVoiceSession.accept()
}

fun rejectNativeVoiceSession(): Unit {
    NativeVoiceSession.reject()
}

fun endNativeVoiceSession(): Unit {
    NativeVoiceSession.end()
}

fun muteNativeVoiceSession(value: Boolean): Unit {
    NativeVoiceSession.mute(value)
}

fun speakerNativeVoiceSession(value: Boolean): Unit {
    NativeVoiceSession.speaker(value)
}

fun startNativeDocumentPicker(_optionsJson: String): Boolean {
    return false
}

fun takeNativeDocumentPickerResult(): String {
    return ""
}

/**
 * The incoming-voice entry points hand on to NativeVoiceReceiver with the page's activity. Without
 * an activity they return "{}" or false, or do nothing.
 */
fun nativeIncomingVoiceState(): String {
    val activity = UTSAndroid.uniActivity ?: return "{}"
    return NativeVoiceReceiver.state(activity)
}

fun nativeIncomingVoiceSettings(): Unit {
    val activity = UTSAndroid.uniActivity ?: return
    NativeVoiceReceiver.settings(activity)
}

/**
 * The payload is a call's JSON text as the gateway sends it, and its callId is the call to open. A
 * payload that isn't a JSON object gives false.
 */
fun receiveNativeIncomingVoice(payload: String): Boolean {
    val activity = UTSAndroid.uniActivity ?: return false
    // A payload that fails to parse returns false before openCall is reached; an object without a
    // callId is not rejected here, and optString passes on its default instead.
    val callId = try { JSONObject(payload).optString("callId") } catch (_: Exception) { return false }
    return NativeVoiceReceiver.openCall(activity, callId)
}

fun startNativeIncomingVoice(config: String): Boolean {
    val activity = UTSAndroid.uniActivity ?: return false
    return NativeVoiceReceiver.start(activity, config)
}

fun resumeNativeIncomingVoice(config: String): Boolean {
    val activity = UTSAndroid.uniActivity ?: return false
    return NativeVoiceReceiver.resume(activity, config)
}

/**
 * Stopping needs no activity, so it runs even when none is attached.
 */
fun stopNativeIncomingVoice(): Unit {
    NativeVoiceReceiver.stop()
}

fun isNativeWebRtcAvailableByJs(): Boolean {
    return isNativeWebRtcAvailable()
}

fun startNativeWebRtcByJs(left: Number, top: Number, width: Number, height: Number, callback: UTSCallback): Boolean {
    // fnJS is filled only when it is null, so later starts reuse the first wrapper, which calls
    // invoke on this UTSCallback with the payload.
    if (callback.fnJS == null) callback.fnJS = { payload: String -> callback.invoke(payload) }
    // The cast depends on fnJS holding a function of one String argument; the wrapper set just
    // above guarantees this when fnJS started out null.
    @Suppress("UNCHECKED_CAST")
    return startNativeWebRtc(left, top, width, height, callback.fnJS as (payload: String) -> Unit)
}
fun moveNativeWebRtcByJs(left: Number, top: Number, width: Number, height: Number): Unit {
    moveNativeWebRtc(left, top, width, height)
}

fun createNativeWebRtcOfferByJs(): Unit {
    createNativeWebRtcOffer()
}

fun takeNativeWebRtcOfferByJs(): String {
    return takeNativeWebRtcOffer()
}

fun drainNativeWebRtcEventsByJs(): String {
    return drainNativeWebRtcEvents()
}

fun setNativeWebRtcAnswerByJs(type: String, sdp: String): Unit {
    setNativeWebRtcAnswer(type, sdp)
}

fun addNativeWebRtcCandidateByJs(sdpMid: String, sdpMLineIndex: Number, candidate: String): Unit {
    addNativeWebRtcCandidate(sdpMid, sdpMLineIndex, candidate)
}

fun updateNativeWebRtcStatusByJs(message: String): Unit {
    updateNativeWebRtcStatus(message)
}

fun showNativeWebRtcByJs(): Unit {
    showNativeWebRtc()
}

fun hideNativeWebRtcByJs(): Unit {
    hideNativeWebRtc()
}

fun stopNativeWebRtcByJs(): Unit {
    stopNativeWebRtc()
}

fun isNativeVoiceAvailableByJs(): Boolean {
    return isNativeVoiceAvailable()
}

/**
 * Can return false even though isNativeVoiceAvailableByJs always reports true, because the
 * activity check happens inside startNativeVoiceCall.
 */
fun startNativeVoiceCallByJs(iceJson: String): Boolean {
    return startNativeVoiceCall(iceJson)
}

fun drainNativeVoiceEventsByJs(): String {
    return drainNativeVoiceEvents()
}

fun createNativeVoiceOfferByJs(): Unit {
    createNativeVoiceOffer()
}

fun setNativeVoiceAnswerByJs(sdp: String): Unit {
    setNativeVoiceAnswer(sdp)
}

fun addNativeVoiceCandidateByJs(candidate: String): Unit {
    addNativeVoiceCandidate(candidate)
}

fun muteNativeVoiceByJs(muted: Boolean): Unit {
    muteNativeVoice(muted)
}

fun speakerNativeVoiceByJs(speaker: Boolean): Unit {
    speakerNativeVoice(speaker)
}

fun stopNativeVoiceCallByJs(): Unit {
    stopNativeVoiceCall()
}

fun isNativeVoiceSessionAvailableByJs(): Boolean {
    return isNativeVoiceSessionAvailable()
}

/**
 * Returns false without an activity, as beginNativeVoiceSession does.
 */
fun beginNativeVoiceSessionByJs(configJson: String): Boolean {
    return beginNativeVoiceSession(configJson)
}

fun nativeVoiceSessionSnapshotByJs(): String {
    return nativeVoiceSessionSnapshot()
}

fun nativeVoiceSessionFailureByJs(): String {
    return nativeVoiceSessionFailure()
}

fun acceptNativeVoiceSessionByJs(): Unit {
    acceptNativeVoiceSession()
}

fun rejectNativeVoiceSessionByJs(): Unit {
    rejectNativeVoiceSession()
}

fun endNativeVoiceSessionByJs(): Unit {
    endNativeVoiceSession()
}

fun muteNativeVoiceSessionByJs(value: Boolean): Unit {
    muteNativeVoiceSession(value)
}

fun speakerNativeVoiceSessionByJs(value: Boolean): Unit {
    speakerNativeVoiceSession(value)
}

fun startNativeDocumentPickerByJs(_optionsJson: String): Boolean {
    return startNativeDocumentPicker(_optionsJson)
}

fun takeNativeDocumentPickerResultByJs(): String {
    return takeNativeDocumentPickerResult()
}

/**
 * Gives "{}" rather than the receiver's state when no activity is attached.
 */
fun nativeIncomingVoiceStateByJs(): String {
    return nativeIncomingVoiceState()
}

/**
 * Returns false without an activity; NativeVoiceReceiver.start is not called in that case.
 */
fun startNativeIncomingVoiceByJs(config: String): Boolean {
    return startNativeIncomingVoice(config)
}

fun resumeNativeIncomingVoiceByJs(config: String): Boolean {
    return resumeNativeIncomingVoice(config)
}

fun stopNativeIncomingVoiceByJs(): Unit {
    stopNativeIncomingVoice()
}

fun nativeIncomingVoiceSettingsByJs(): Unit {
    nativeIncomingVoiceSettings()
}

/**
 * Returns false either when no activity is attached or when the payload is not a JSON object.
 */
fun receiveNativeIncomingVoiceByJs(payload: String): Boolean {
    return receiveNativeIncomingVoice(payload)
}
