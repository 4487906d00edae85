/*
 * Reads a passage aloud through the platform TextToSpeech engine and lights each word at about the
 * moment it is heard. speak splits the passage into pieces, rewrites each with forVoice, and
 * queues them under ids of the form n<seq>_<index>_<end|mid>. The listener posts every engine
 * callback to the main looper, where per-piece timing is kept in maps keyed by that id. Reported
 * words go to place, or wait until release sees the piece's play start, and place schedules onWord
 * from the frame counter or the learned pace. Each speak or stop bumps seq, so callbacks and held
 * words from an older reading are dropped, and a watchdog restarts a reading that goes quiet.
 */
package com.brarerio.claudereader

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log

/**
 * Reads a passage aloud in order and reports each word it speaks, so the screen can
 * highlight along as words are read. Sends the text in pieces, so there is no cap on
 * how much it can read.
 *
 * Each word is held until about when it is heard, timed from the engine's frame
 * counter where that looks sound, otherwise from the voice's learned pace.
 */
class Narrator(
    context: Context,
    attrs: AudioAttributes,
    private val onReady: (Boolean) -> Unit,
) {
    /**
     * When the package name ends with ".test", speak returns at once, so nothing is sent to the
     * engine.
     */
    private val preview = context.packageName.endsWith(".test")

    // Log what is sent to the voice, so Logcat shows it, only in a debuggable
    // build.
    private val logSpoken = context.applicationInfo.flags and
        android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0

    /**
     * Set on the main looper once the engine's init callback reports SUCCESS; setVoiceByName and
     * speak do nothing until then, and setRate only stores the value, which the engine takes then.
     */
    var ready = false
        private set
    /**
     * True from speak until finish or stop; the watchdog and restartHere act only while it holds.
     */
    var speaking = false
        private set

    /** The passage being read. */
    var text: String = ""
        private set

    /** How far it has read, as a character index. Lets it pick up again. */
    var position = 0
        private set

    /**
     * Given the word's start and end as indices into text, always on the main looper, and after
     * position has been moved to that start.
     */
    var onWord: ((start: Int, end: Int) -> Unit)? = null

    /** Told when speaking looked stuck and was restarted, or given up. */
    var onStuck: ((String) -> Unit)? = null
    /**
     * Called through finish: when the last piece is done, when the watchdog gives up, or for an
     * empty passage; never after stop, which clears speaking first.
     */
    var onFinished: (() -> Unit)? = null

    /**
     * Every listener callback and every delayed word is posted here, so the maps below are only
     * touched from the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Generation counter stamped into each utterance id; anything carrying an older value is
     * ignored.
     */
    private var seq = 0
    // A speaking that has gone quiet is picked up again, twice at most.
    private var nudges = 0
    /**
     * Kept so a watchdog restart reads at the same volume as the reading it replaces.
     */
    private var lastMuted = false
    /**
     * Wall-clock time of the last sign of progress, set by speak, onStart and onRangeStart; audio
     * arriving alone does not refresh it.
     */
    private var lastSign = 0L

    private val watchdog = object : Runnable {
        override fun run() {
            // Quiet means more than 8 seconds without a sign and the engine not speaking; a long
            // word gap with sound still playing does not count.
            if (speaking && System.currentTimeMillis() - lastSign > 8000 && !tts.isSpeaking) {
                if (nudges < 2) {
                    nudges++
                    onStuck?.invoke("restarted at word $position")
                    // The nudge flag keeps nudges from being reset, so the count survives the
                    // restart.
                    speak(text, position, lastMuted, true)
                } else {
                    onStuck?.invoke("gave up")
                    // finish acts only for the current seq while speaking is true, so this clears
                    // speaking and calls onFinished once.
                    speaking = true
                    finish(seq)
                }
            }
            // Reposts itself every 3 seconds for the life of the object; shutdown removes it.
            main.postDelayed(this, 3000)
        }
    }

    // Where each spoken piece begins inside the whole passage.
    private var chunkStarts = intArrayOf()

    // Set by shutdown, so a later init callback is ignored.
    private var closed = false

    /**
     * The init callback runs off the main thread's flow, so everything it sets is posted to main
     * before onReady is called.
     */
    private val tts: TextToSpeech = TextToSpeech(context) { status ->
        main.post {
            // An engine shut down before it was ready starts nothing.
            if (closed) return@post
            ready = status == TextToSpeech.SUCCESS
            if (ready) {
                tts.setAudioAttributes(attrs)
                // A rate set before ready was only stored; the engine takes it now.
                tts.setSpeechRate(rate)
                tts.setOnUtteranceProgressListener(listener)
                // The watchdog starts only after a successful init, so a failed engine is never
                // polled.
                main.postDelayed(watchdog, 3000)
            }
            onReady(ready)
        }
    }

    /** The speaking engine. */
    val engine: TextToSpeech get() = tts

    /**
     * Used both for the engine's speech rate and to scale the learned pace, so a pace measured at
     * one rate can be used at another.
     */
    private var rate: Float = 1.0f

    /** How fast to read, a plain multiplier. */
    fun setRate(rate: Float) {
        this.rate = rate
        if (ready) tts.setSpeechRate(rate)
    }

    /**
     * Choose a voice by the name the engine reports for it. An empty name goes
     * back to the phone's own voice. A name the phone does not have is ignored.
     */
    fun setVoiceByName(name: String) {
        if (!ready) return
        // tts.voices may be null, in which case v is null and the voice stays as it was.
        val v = if (name.isEmpty()) tts.defaultVoice
        else tts.voices?.firstOrNull { it.name == name }
        if (v != null) tts.voice = v
    }

    /** Read from a character position, starting at the beginning of the word there. */
    fun speak(full: String, from: Int = 0, muted: Boolean = false, nudge: Boolean = false) {
        // flushLongTrace runs before seq is bumped, because it only reports traces of the reading
        // still current.
        if (preview || !ready) return
        flushLongTrace("replaced (pause and carry on, or a new message)")
        // Bumping seq first makes every callback and scheduled word from the previous reading
        // stale.
        seq++
        lastSign = System.currentTimeMillis()
        lastMuted = muted
        // A fresh reading gets two nudges again; a watchdog restart keeps the count.
        if (!nudge) nudges = 0
        text = full
        // The start is walked back to the word's first character, so resuming never begins
        // mid-word.
        val start = wordStartAtOrBefore(full, from.coerceIn(0, full.length))
        position = start
        var rest = full.substring(start)
        // Leaves 200 characters of room below the engine's limit, since forVoice can lengthen a
        // piece, for instance turning a three-character drive path into "C drive, ".
        val budget = TextToSpeech.getMaxSpeechInputLength() - 200
        // Split into pieces that stay under the engine's input limit.
        val pieces = splitForSpeech(rest, budget)
        // Where each piece starts in the passage, so a piece can be lit in place.
        val starts = IntArray(pieces.size)
        var searchFrom = start
        pieces.forEachIndexed { i, piece ->
            val at = full.indexOf(piece, searchFrom).let { if (it < 0) searchFrom else it }
            starts[i] = at
            searchFrom = at + piece.length
        }
        chunkStarts = starts
        // All per-piece timing is dropped, since ids from the old seq can no longer match.
        sampleRates.clear()
        audioStart.clear()
        lastRangeAt.clear()
        early.clear()
        startedAt.clear()
        waiting.clear()
        traces.clear()
        audioBytes.clear()
        bytesPerFrame.clear()
        maxFrame.clear()
        rangeCount.clear()
        firstFrame.clear()
        frameBase.clear()
        lastFrame.clear()
        resumedFrom = start
        // A reading that starts past character 0 counts as resumed, and its traces go to the
        // resumed quota.
        tracingResume = start > 0
        tracing = longTraces < 2 ||
            (if (tracingResume) resumeTraces < 2 else tracesSent < 2)
        // Trimmed lengths feed the pace learning and the 400-character long-piece test.
        pieceLengths = pieces.map { it.trimEnd().length }.toIntArray()
        speaking = true
        val params = Bundle()
        // Muting sets volume 0 rather than skipping speech, so words are still reported and lit.
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, if (muted) 0f else 1f)
        // What the engine is actually fed, so some spellings read as they should
        // without the text changing on screen.
        val spoken = pieces.map { forVoice(it) }
        spokenMaps = spoken.map { it.second }.toTypedArray()
        spoken.forEachIndexed { i, (piece, _) ->
            val mode = if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            if (logSpoken) Log.d("PocketCrewVoice", piece)
            // Only the last piece is tagged "end", so only its onDone calls finish.
            tts.speak(piece, mode, params, "n${seq}_${i}_${if (i == pieces.size - 1) "end" else "mid"}")
        }
        // An empty passage has no piece to report done, so mark it finished here.
        if (pieces.isEmpty()) finish(seq)
    }

    /** Pick up again from the last word to be lit. */
    fun restartHere(muted: Boolean) {
        // position is the start of the last lit word, so reading resumes at that word.
        if (speaking) speak(text, position, muted)
    }

    fun stop() {
        flushLongTrace("stopped")
        // Bumping seq makes pending word runnables and late callbacks stale; speaking is cleared
        // so no finish fires.
        seq++
        speaking = false
        if (ready) tts.stop()
    }

    /**
     * Callbacks arrive on an engine thread; each takes its uptime timestamp before posting, so
     * queue delay on main does not skew the timing.
     */
    private val listener = object : UtteranceProgressListener() {
        override fun onStart(id: String) {
            val now = SystemClock.uptimeMillis()
            main.post {
                lastSign = System.currentTimeMillis()
                // putIfAbsent keeps the first start if the engine reports one more than once.
                startedAt.putIfAbsent(id, now)
                trace(id, "start")
                // A start may be the last missing half of playStart, so held words are released
                // here.
                release(id)
            }
        }

        override fun onBeginSynthesis(id: String, sampleRateInHz: Int, audioFormat: Int, channelCount: Int) {
            main.post {
                sampleRates[id] = sampleRateInHz
                // How many sound bytes make one frame, by how the sound is
                // encoded and how many channels.
                val bytesPerSample = when (audioFormat) {
                    android.media.AudioFormat.ENCODING_PCM_8BIT -> 1
                    android.media.AudioFormat.ENCODING_PCM_FLOAT -> 4
                    else -> 2
                }
                // For example, 16-bit stereo gives 2 × 2 = 4 bytes per frame; a channel count of 0
                // is treated as 1.
                bytesPerFrame[id] = bytesPerSample * maxOf(1, channelCount)
                trace(id, "synth hz=$sampleRateInHz fmt=$audioFormat ch=$channelCount voice=${voiceName()} scale=${frameScale(sampleRateInHz)}")
            }
        }

        override fun onAudioAvailable(id: String, audio: ByteArray) {
            val now = SystemClock.uptimeMillis()
            main.post {
                // When the first audio of the piece arrived.
                if (audioStart.putIfAbsent(id, now) == null) trace(id, "first audio")
                // Count the sound bytes sent for the piece.
                audioBytes[id] = (audioBytes[id] ?: 0L) + audio.size
                // First audio may complete playStart, so held words are released here too.
                release(id)
            }
        }

        override fun onRangeStart(id: String, spokenStart: Int, spokenEnd: Int, frame: Int) {
            // Ids that do not parse are ignored before anything is posted.
            val (s, i, _) = parse(id) ?: return
            val now = SystemClock.uptimeMillis()
            main.post {
                // Stale readings, and piece indices beyond the current pieces, are dropped.
                if (s != seq || i >= chunkStarts.size) return@post
                val map = spokenMaps.getOrNull(i)
                // Indices from the engine refer to the rewritten text and are mapped back to the
                // shown text, clamped into the map; with "resent" sent as "re sent", spoken index
                // 6 maps back to 5.
                val start = if (map != null) map[spokenStart.coerceIn(0, map.size - 1)] else spokenStart
                val end = if (map != null) map[spokenEnd.coerceIn(0, map.size - 1)] else spokenEnd
                lastSign = System.currentTimeMillis()
                val previous = lastFrame[id]
                // The frame counter went back: count on from the larger of the
                // sound so far and where the counter had reached.
                if (frame > 0 && previous != null && frame < previous - 2000) {
                    val sound = ((audioBytes[id] ?: 0L) / (bytesPerFrame[id] ?: 2)).toInt()
                    frameBase[id] = maxOf(sound / frameScale(id), (frameBase[id] ?: 0) + previous)
                    trace(id, "restart at frame=$frame after $previous: base=${frameBase[id]} (sound=$sound)")
                }
                if (frame > 0) lastFrame[id] = frame
                // The frame counted across restarts of the counter.
                val abs = if (frame > 0) frame + (frameBase[id] ?: 0) else frame
                trace(id, "range $start-$end frame=$frame${if (abs != frame) " abs=$abs" else ""} sound=${(audioBytes[id] ?: 0L) / (bytesPerFrame[id] ?: 2)}")
                if (abs > (maxFrame[id] ?: 0)) maxFrame[id] = abs
                if (frame > 0) firstFrame.putIfAbsent(id, frame)
                rangeCount[id] = (rangeCount[id] ?: 0) + 1
                // Reports arriving this close together mark the piece as early.
                val prior = lastRangeAt.put(id, now)
                // Two reports under 40 ms apart mean the engine is reporting ahead of playback, so
                // the frames cannot be trusted for timing.
                if (prior != null && now - prior < 40) early.add(id)
                val t = playStart(id)
                // Without both the start and first audio there is no time base, so the word is
                // held and the piece treated as early.
                if (t == null) {
                    early.add(id)
                    val list = waiting.getOrPut(id) { mutableListOf() }
                    list.add(intArrayOf(start, end, abs))
                    // If no start is seen within four seconds, release the held
                    // words from now rather than holding them forever.
                    if (list.size == 1) main.postDelayed({
                        if (waiting.containsKey(id)) {
                            startedAt.putIfAbsent(id, SystemClock.uptimeMillis())
                            audioStart.putIfAbsent(id, startedAt[id]!!)
                            release(id)
                        }
                    }, 4000)
                    return@post
                }
                place(id, s, i, start, end, abs, t)
            }
        }

        override fun onDone(id: String) {
            val (s, i, last) = parse(id) ?: return
            val now = SystemClock.uptimeMillis()
            main.post {
                val bpf = bytesPerFrame[id] ?: 2
                val frames = (audioBytes[id] ?: 0L) / bpf
                val far = maxFrame[id] ?: 0
                val count = rangeCount[id] ?: 0
                // Needs the current reading, at least five word reports, and both sound and frame
                // counts above zero, so a short piece cannot teach a scale.
                if (s == seq && count >= 5 && frames > 0 && far > 0) {
                    // Learn the frame scale from how far the counter got against
                    // the sound sent. A new value is stored only once two pieces
                    // in a row agree on it.
                    val r = far.toFloat() / frames
                    // For example, far 24000 against 48000 frames of sound gives r = 0.5, so scale
                    // 2; r at 0.65 or above gives 1, and values between bands teach nothing.
                    val scale = when {
                        r >= 0.65f -> 1
                        r in 0.2f..0.55f -> 2
                        else -> 0
                    }
                    if (scale > 0 && scale != frameScale(id)) {
                        if (scale == pendingScale) {
                            // The key carries the voice name and sample rate, so the learned scale
                            // applies to later readings with that voice and rate.
                            prefs.edit().putInt(scaleKey(sampleRates[id] ?: 0), scale).apply()
                            pendingScale = 0
                        } else pendingScale = scale
                    } else pendingScale = 0
                    trace(id, "done frames=$frames far=$far r=${"%.2f".format(r)} scale=${frameScale(id)}")
                } else trace(id, "done")
                val start = playStart(id)
                val chars = if (i >= 0 && i < pieceLengths.size) pieceLengths[i] else 0
                // Learn this voice's pace from early pieces that ran long enough.
                if (s == seq && id in early && start != null && now - start > 1500 && chars > 30) {
                    val measured = chars * 1000f / (now - start) / rate
                    val name = voiceName()
                    voicePace[name] = voicePace[name]?.let { (it + measured) / 2 } ?: measured
                    trace(id, "pace ${"%.1f".format(measured)} -> ${"%.1f".format(voicePace[name])} rate=$rate chars=$chars")
                }
                // The trace leaves the map whether or not it is sent, so it is never sent twice.
                val pieceTrace = traces.remove(id)
                if (pieceTrace != null) {
                    val wanted = if (chars >= 400) longTraces < 2
                        else if (tracingResume) resumeTraces < 2
                        else tracesSent < 2
                    // Only pieces with at least five word reports are sent, and each goes to its
                    // own quota: long pieces of 400 or more characters first, then resumed or
                    // ordinary.
                    if (count >= 5 && wanted) {
                        if (chars >= 400) longTraces++
                        else if (tracingResume) resumeTraces++ else tracesSent++
                        tracing = longTraces < 2 ||
                            (if (tracingResume) resumeTraces < 2 else tracesSent < 2)
                        val resumed = if (tracingResume) ", carried on from character $resumedFrom" else ""
                        val long = if (chars >= 400) ", long piece of $chars characters" else ""
                        onTrace?.invoke("TTS timing (not a crash)$resumed$long\n$pieceTrace")
                    }
                }
                // finish checks seq and speaking itself, so a stale "end" piece does nothing.
                if (last) finish(s)
            }
        }

        // Both error forms go through onDone, so a failed piece still releases its timing state
        // and the last one still finishes the reading.
        @Deprecated("Deprecated in Java")
        override fun onError(id: String) { onDone(id) }
        override fun onError(id: String, errorCode: Int) { onDone(id) }
    }

    /** A report of a piece whose timing is recorded, for finding faults. */
    var onTrace: ((String) -> Unit)? = null

    /**
     * For example "n4_2_end" gives (4, 2, true); any id without three parts, a leading "n" and
     * numbers gives null.
     */
    private fun parse(id: String): Triple<Int, Int, Boolean>? {
        val p = id.split("_")
        if (p.size != 3 || !p[0].startsWith("n")) return null
        return Triple(p[0].substring(1).toIntOrNull() ?: return null, p[1].toIntOrNull() ?: return null, p[2] == "end")
    }

    /**
     * Runs at most once per reading, since it clears speaking before calling onFinished.
     */
    private fun finish(s: Int) {
        if (s == seq && speaking) { speaking = false; onFinished?.invoke() }
    }

    // When each piece's first audio arrived.
    private val audioStart = HashMap<String, Long>()
    // When each piece last reported a word, and the pieces whose reports came
    // ahead of the sound, whose words are timed by pace.
    private val lastRangeAt = HashMap<String, Long>()
    private val early = HashSet<String>()
    private var pieceLengths = intArrayOf()
    // When the engine said each piece started.
    private val startedAt = HashMap<String, Long>()
    // Words reported before a piece's start is known, held until it is.
    private val waiting = HashMap<String, MutableList<IntArray>>()
    // What the engine says about itself per piece, flushed when the piece ends.
    private val traces = HashMap<String, StringBuilder>()
    // Timing reports sent so far: at most two each of ordinary, resumed and
    // long pieces.
    private var tracesSent = 0
    private var longTraces = 0
    private var resumeTraces = 0
    private var pendingScale = 0
    private var resumedFrom = 0
    // Whether the current reading started part way into the passage.
    private var tracingResume = false
    private var tracing = true
    // Sound bytes sent per piece, and how many bytes make one frame.
    private val audioBytes = HashMap<String, Long>()
    private val bytesPerFrame = HashMap<String, Int>()

    /**
     * Lines carry uptime modulo 1,000,000 ms, and a piece's trace stops growing once it reaches
     * 14000 characters.
     */
    private fun trace(id: String, line: String) {
        if (!tracing) return
        val b = traces.getOrPut(id) { StringBuilder() }
        if (b.length < 14000) b.append(SystemClock.uptimeMillis() % 1_000_000).append(' ').append(line).append('\n')
    }

    // Sends the trace of a long piece that is cut off before its end.
    private fun flushLongTrace(why: String) {
        // Only traces of current pieces of 400 or more characters with at least five word reports
        // are sent, and it stops as soon as the long quota of two is used.
        if (longTraces >= 2) return
        traces.entries.toList().forEach { (id, b) ->
            val (s, i) = parse(id) ?: return@forEach
            if (s != seq) return@forEach
            val chars = if (i in pieceLengths.indices) pieceLengths[i] else 0
            if (chars < 400) return@forEach
            // Too few words reported yet to say anything.
            if ((rangeCount[id] ?: 0) < 5) return@forEach
            val start = playStart(id)
            val elapsed = if (start == null) -1L else SystemClock.uptimeMillis() - start
            // The character reached is given relative to the piece's start in the passage.
            val at = position - (if (i in chunkStarts.indices) chunkStarts[i] else 0)
            val sound = (audioBytes[id] ?: 0L) / (bytesPerFrame[id] ?: 2)
            val far = maxFrame[id] ?: 0
            trace(id, "$why after $elapsed ms, at character $at, sound=$sound far=$far")
            traces.remove(id)
            longTraces++
            onTrace?.invoke(
                "TTS timing (not a crash), long piece of ${pieceLengths[i]} characters, " +
                    "$why before its end\n$b"
            )
            if (longTraces >= 2) return
        }
    }

    // How many audio frames one step of the engine's frame counter stands for:
    // guessed from the voice and sample rate, then learned and stored. A stored
    // answer names the voice as well as the rate, so one voice's scale is not
    // given to another that shares the rate.
    private fun scaleKey(hz: Int) = "scale3_${voiceName()}_$hz"

    /**
     * Without a stored value the scale is 1, except for voices whose names end in "-network" at
     * 44100 Hz or more, which get 2.
     */
    private fun frameScale(hz: Int): Int {
        val name = voiceName()
        val default = if (!name.endsWith("-network") || hz < 44100) 1 else 2
        return prefs.getInt(scaleKey(hz), default)
    }

    /**
     * An unknown sample rate is looked up as 0, which falls to the default of 1.
     */
    private fun frameScale(id: String) = frameScale(sampleRates[id] ?: 0)

    /** The current voice's name, or empty if there is none or asking throws. */
    private fun voiceName(): String = try { tts.voice?.name ?: "" } catch (e: Exception) { "" }

    // Where learned frame scales are stored.
    private val prefs = context.getSharedPreferences("narrator", Context.MODE_PRIVATE)

    // Characters per second learned for each voice.
    private val voicePace = HashMap<String, Float>()

    /**
     * Per-piece timing keyed by utterance id, all cleared at each speak: the sample rate, the
     * first positive frame (the zero point for timing), the frames added across counter restarts,
     * the largest counted frame, the number of word reports, and the last raw frame.
     */
    private val sampleRates = HashMap<String, Int>()
    private val firstFrame = HashMap<String, Int>()
    private val frameBase = HashMap<String, Int>()
    private val maxFrame = HashMap<String, Int>()
    private val rangeCount = HashMap<String, Int>()
    private val lastFrame = HashMap<String, Int>()

    /**
     * The later of the engine's start and the first audio; null until both are known, which is
     * what holds words in waiting.
     */
    private fun playStart(id: String): Long? {
        val a = audioStart[id] ?: return null
        val t = startedAt[id] ?: return null
        return maxOf(a, t)
    }

    // What was last sent to the voice for each piece, mapped back to the visible
    // text as words are reported.
    private var spokenMaps = arrayOf<IntArray>()

    // Characters per second for the current voice, scaled by the rate.
    private fun pace(): Float {
        // A voice with no learned pace uses 15 characters a second, and the result is multiplied
        // by the current rate.
        val measured = voicePace[voiceName()] ?: CHARS_PER_SECOND
        return measured * rate
    }

    private fun release(id: String) {
        // Held words are placed only once there is a time base, and the list is removed so they
        // are placed once.
        val t0 = playStart(id) ?: return
        val list = waiting.remove(id) ?: return
        val (s, i, _) = parse(id) ?: return
        if (s != seq || i >= chunkStarts.size) return
        for (w in list) place(id, s, i, w[0], w[1], w[2], t0)
    }

    /**
     * Schedules one word relative to the piece's play start t0; start and end are indices within
     * piece i and are shifted by chunkStarts[i] when reported.
     */
    private fun place(id: String, s: Int, i: Int, start: Int, end: Int, frame: Int, t0: Long) {
        val off = chunkStarts[i]
        // When the word should sound by the voice's pace.
        val estimate = (start * 1000f / pace()).toLong()
        val rate = sampleRates[id] ?: 0
        // When the word should sound by the engine's frame counter, counted from
        // the piece's first reported frame.
        val f = frame - (firstFrame[id] ?: 0)
        // For example, 44100 frames past the first at scale 1 and 22050 Hz gives 2000 ms; a
        // missing frame, rate, or a frame before the first gives -1.
        val measured = if (frame <= 0 || f < 0 || rate <= 0) -1L
            else f.toLong() * frameScale(rate) * 1000 / rate
        // The frame is trusted only while it stays near the paced estimate.
        val ok = measured in (estimate / 3)..(estimate * 3 + 1000)
        val gap = when {
            ok -> measured
            // Early pieces, and voices whose frames are scaled, fall back to pace.
            id in early || frameScale(rate) > 1 -> estimate
            // Otherwise the word is shown at once.
            else -> -1L
        }
        // A negative gap gives t = 0, which is always in the past, so the word shows at once.
        val t = if (gap >= 0) t0 + gap else 0L
        // A word due more than 150 ms ahead marks the piece early, so its later words fall back to
        // pace rather than show at once.
        if (t - SystemClock.uptimeMillis() > 150) early.add(id)
        trace(id, "show $start +$gap ${when (gap) { measured -> "f"; estimate -> "g"; else -> "now" }}")
        val show = Runnable {
            if (s == seq) {
                val late = SystemClock.uptimeMillis() - t
                if (t > 0 && late > 150) trace(id, "late $start ${late}ms")
                position = off + start
                onWord?.invoke(off + start, off + end)
            }
        }
        // Words due within 30 ms are shown immediately; the runnable rechecks seq, so a word from
        // a reading since replaced or stopped is never shown.
        if (t - SystemClock.uptimeMillis() > 30) main.postAtTime(show, t) else show.run()
    }

    /**
     * For example, in "the cat" index 5 walks back to 4, the character after the space.
     */
    private fun wordStartAtOrBefore(s: String, i: Int): Int {
        var j = i
        while (j > 0 && !s[j - 1].isWhitespace()) j--
        return j
    }

    /**
     * The watchdog is removed first, so it cannot restart the reading that stop ends.
     */
    fun shutdown() {
        closed = true
        main.removeCallbacks(watchdog)
        stop()
        tts.shutdown()
    }

    companion object {
        // Reading pace before a voice's own has been learned.
        private const val CHARS_PER_SECOND = 15f

        /**
         * A single letter, not preceded by a letter or digit, followed by a colon and one or more
         * slashes or backslashes.
         */
        private val DRIVE = Regex("(?<![A-Za-z0-9])([A-Za-z]):[/\\\\]+")

        /**
         * "re" with either case of the first letter before sent, send, sends or sending, as a
         * whole word.
         */
        private val WORDS = Regex("\\b([Rr]e)(sent|send|sends|sending)\\b")

        // Rewrites a piece for the voice and maps each spoken character back to
        // its index in the shown text, with one entry beyond the end so a final
        // word reports its true end.
        internal fun forVoice(t: String): Pair<String, IntArray> {
            val out = StringBuilder(t.length + 16)
            val map = ArrayList<Int>(t.length + 17)
            // Appends spoken text, mapping its k-th character to first + k, but
            // no further than last.
            fun emit(text: String, first: Int, last: Int) {
                out.append(text)
                repeat(text.length) { map.add(minOf(first + it, last)) }
            }
            // Matches are indexed by their first character, so the walk below replaces a whole
            // match when it reaches that index.
            val drives = DRIVE.findAll(t).associateBy { it.range.first }
            val words = WORDS.findAll(t).associateBy { it.range.first }
            var i = 0
            while (i < t.length) {
                val word = words[i]
                if (word != null) {
                    // Spoken as two words, so "resent" and the like read as
                    // sent again.
                    emit("${word.groupValues[1]} ${word.groupValues[2]}", i, word.range.last)
                    i = word.range.last + 1
                    continue
                }
                val drive = drives[i]
                if (drive != null) {
                    // A drive path such as C:\ is read as "C drive".
                    emit("${drive.groupValues[1].uppercase()} drive, ", i, i)
                    i = drive.range.last + 1
                    continue
                }
                // Emoji, with their joiners, variation selectors, keycap marks
                // and tags, are spoken as a space, and so is an underscore.
                val cp = t.codePointAt(i)
                val n = Character.charCount(cp)
                val pictograph = cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF ||
                    cp in 0x2B00..0x2BFF || cp == 0xFE0F || cp == 0x200D ||
                    cp == 0x20E3 || cp in 0xE0020..0xE007F
                // Replacement keeps the length one for one, so each character, including both
                // halves of a surrogate pair, maps to its own index.
                repeat(n) { k -> if (pictograph || t[i + k] == '_') out.append(' ') else out.append(t[i + k]) }
                repeat(n) { k -> map.add(i + k) }
                i += n
            }
            // The extra entry lets an end index equal to the spoken length map to t.length.
            map.add(t.length)
            return Pair(out.toString(), map.toIntArray())
        }
    }
}
