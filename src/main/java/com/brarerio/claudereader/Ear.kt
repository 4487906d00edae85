/*
 * Wraps Android's SpeechRecognizer for one utterance at a time. start builds a free-form request
 * that prefers offline recognition. The listener passes the top result to onText and then always
 * calls onDone with 0 or the recognizer's error code. In quiet mode it mutes the streams that may
 * carry the start and error beeps. Only streams it muted itself are kept in mutedNow and in
 * SharedPreferences, so a later instance can undo mutes left behind. The listening flag gates
 * start, finish and cancel, and destroy releases the recognizer.
 */
package com.brarerio.claudereader

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

// The phone's ear: Android's own speech-to-text.
class Ear(
    private val ctx: Context,
    private val onText: (String) -> Unit,
    private val onDone: (error: Int) -> Unit
) {
    /**
     * True from startListening until results, an error or cancel; start ignores calls while it is
     * set.
     */
    var listening = false
        private set
    /**
     * Set by start; true whenever longSilence is false.
     */
    private var quiet = false
    private var rec: SpeechRecognizer? = null
    private val audio = ctx.getSystemService(AudioManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    // Streams the recognizer's beeps may play on; muted in quiet mode.
    private val beepStreams = listOf(AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM)
    private val mutedNow = mutableSetOf<Int>() // OUR mutes, unmuted again when listening ends
    /**
     * A single Runnable, so removeCallbacks can cancel a pending delayed unmute before a new mute
     * or an immediate unmute.
     */
    private val unmuteLater = Runnable { unmute() }
    private val saved = ctx.getSharedPreferences("beeps", Context.MODE_PRIVATE)

    // Streams still recorded as muted by an earlier run are unmuted at startup.
    init {
        // Unmutes the streams saved by an earlier instance, then save writes the current empty
        // set, which clears the record.
        for (s in saved.getStringSet("muted", emptySet()) ?: emptySet()) {
            s.toIntOrNull()?.let { setMute(it, false) }
        }
        save()
    }

    private fun save() =
        saved.edit().putStringSet("muted", mutedNow.map { it.toString() }.toSet()).apply()

    /**
     * Returns false if the volume change throws, so muteBeeps records only the streams it really
     * muted.
     */
    private fun setMute(stream: Int, on: Boolean) = try {
        audio.adjustStreamVolume(stream, if (on) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, 0)
        true
    } catch (e: Exception) {
        false
    }

    private val listener: RecognitionListener = object : RecognitionListener {
        // The start beep is due now; restore our mutes shortly after.
        override fun onReadyForSpeech(p: Bundle?) {
            if (mutedNow.isNotEmpty()) unmuteSoon()
        }

        override fun onRmsChanged(r: Float) {}
        override fun onBufferReceived(b: ByteArray?) {}
        override fun onBeginningOfSpeech() {}
        override fun onEndOfSpeech() {}

        override fun onResults(results: Bundle?) {
            listening = false
            // Restores muted streams at once and cancels any pending delayed unmute.
            unmute()
            // Only the first candidate is used. A null bundle or an empty list gives "", and blank
            // text skips onText while onDone still fires.
            val said = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull().orEmpty()
            if (said.isNotBlank()) onText(said)
            onDone(0)
        }

        override fun onError(error: Int) {
            listening = false
            // In quiet mode the error beep may still follow, so mute it
            // briefly as well.
            if (quiet) {
                muteBeeps()
                unmuteSoon()
            }
            onDone(error)
        }

        override fun onPartialResults(p: Bundle?) {}
        override fun onEvent(eventType: Int, p: Bundle?) {}
    }

    fun available() = SpeechRecognizer.isRecognitionAvailable(ctx)

    // Mutes the beep streams, plus MUSIC when nothing is playing on it.
    // Every stream muted here is saved, so it can be restored later.
    private fun muteBeeps() {
        // Cancels a pending unmute so it cannot undo the mutes applied now.
        main.removeCallbacks(unmuteLater)
        val streams = beepStreams +
            if (audio.isMusicActive) emptyList() else listOf(AudioManager.STREAM_MUSIC)
        for (s in streams) {
            // Skips streams the user had already muted, so unmute never unmutes a stream it did
            // not mute itself.
            if (s !in mutedNow && !audio.isStreamMute(s) && setMute(s, true)) mutedNow.add(s)
        }
        save()
    }

    private fun unmute() {
        main.removeCallbacks(unmuteLater)
        if (mutedNow.isEmpty()) return
        for (s in mutedNow) setMute(s, false)
        mutedNow.clear()
        save()
    }

    private fun unmuteSoon() {
        main.removeCallbacks(unmuteLater)
        // The 700 ms delay lets the beep pass before the volume comes back.
        main.postDelayed(unmuteLater, 700L)
    }

    fun start(longSilence: Boolean) {
        if (listening) return
        quiet = !longSilence
        if (quiet) muteBeeps()
        // The recognizer is created once and reused for later starts until destroy clears it.
        val r = rec ?: SpeechRecognizer.createSpeechRecognizer(ctx).also {
            it.setRecognitionListener(listener)
            rec = it
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        // Long-silence mode waits for 10 s of silence before ending and leaves the beeps audible.
        if (longSilence) {
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 10_000L)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 10_000L)
        }
        // Set before startListening so that a listener callback clearing it is not overwritten
        // afterwards.
        listening = true
        r.startListening(intent)
    }

    // Stop and deliver whatever was heard
    fun finish() {
        // The result still arrives through onResults, which clears listening and unmutes.
        if (listening) rec?.stopListening()
    }

    // Throw away what was heard
    fun cancel() {
        if (listening) {
            listening = false
            rec?.cancel()
        }
        // Runs even when not listening, so a delayed unmute still pending from onError is applied
        // now.
        unmute()
    }

    fun destroy() {
        // cancel runs first to restore the mutes; rec is nulled so a later start creates a fresh
        // recognizer.
        cancel()
        rec?.destroy()
        rec = null
    }
}
