/*
 * Turns volume key presses into mute and unmute calls, but only while setSpeaking(true) is in
 * effect and the screen is off or locked. apply() makes that decision whenever speaking changes or
 * a screen broadcast arrives. When the keys are taken, apply() snapshots the watched stream
 * levels, starts the poller and switches the media session to remote playback so key steps reach
 * the provider. The volume broadcast, the settings observer and the poller all feed changed(),
 * which shares last and restoring to act once per level change and to undo the move it caused.
 * release() undoes the registrations made in init.
 */
package com.brarerio.claudereader

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.VolumeProvider
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import java.io.File

// Reads the volume keys while speaking with the screen off or locked: a step down
// mutes, a step up unmutes. Keys arrive through a remote-playback media session,
// the VOLUME_CHANGED broadcast, a settings observer and a poller; a stream that
// moved is put back to its previous level.
class VolumeKeys(
        private val context: Context,
        private val onMute: (Boolean) -> Unit,
) {
    /**
     * Every callback here (poller, session, receivers and observer) runs on this main-thread
     * looper, so the shared fields are only touched from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val session = MediaSession(context, "ClaudeTalk")
    private val provider = object :
            VolumeProvider(VolumeProvider.VOLUME_CONTROL_RELATIVE, 1, 1) {
        override fun onAdjustVolume(direction: Int) {
            // A down step always mutes; an up step unmutes only when muted() reports true, and
            // otherwise raises the music stream so the key still does something.
            if (direction < 0) onMute(true)
            else if (direction > 0 && muted()) onMute(false)
            // Nothing to unmute: pass the up-press on to the music stream.
            else if (direction > 0) audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0)
        }
        override fun onSetVolumeTo(volume: Int) {
            // An absolute set to 0 mutes; any other value is ignored.
            if (volume < 1) onMute(true)
        }
    }
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    private var speaking = false

    // While the keys are taken, the watched streams are also polled every 300 ms.
    private var taking = false
    private val poll: Runnable = object : Runnable {
        override fun run() {
            // A run that was already queued when taking turned false ends here instead of
            // rescheduling itself.
            if (!taking) return
            checkVolumes()
            handler.postDelayed(this, 300)
        }
    }

    private val volumeReceiver = object : BroadcastReceiver() {
        // Missing extras default to -1, which changed() rejects.
        override fun onReceive(c: Context, i: Intent) = changed(
                i.getIntExtra(EXTRA_STREAM, -1),
                i.getIntExtra(EXTRA_PREV, -1),
                i.getIntExtra(EXTRA_VALUE, -1))
    }

    private val watched = intArrayOf(AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING,
            AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM)
    /**
     * The baseline levels are taken at construction and are refreshed by apply() on each change in
     * whether the keys are taken.
     */
    private val last = IntArray(watched.size) { audio.getStreamVolume(watched[it]) }
    // The level we just put back: the change it causes is ignored once.
    private var restoring: Int = -1

    // Any system settings change re-reads the watched volumes.
    private val settingsObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = checkVolumes()
    }

    private fun changed(stream: Int, before: Int, now: Int) {
        // Missing extras and no-op changes are dropped.
        if (stream < 0 || now < 0 || before < 0 || now == before) return
        val k = watched.indexOf(stream)
        // A level already seen for a watched stream is not acted on twice.
        if (k >= 0) {
            // The same move can arrive from the broadcast, the observer and the poller, so only
            // the first report of a level counts. last keeps tracking even when not speaking.
            if (last[k] == now) return
            last[k] = now
        }
        // The change is recorded above, but it is only acted on while speaking with the screen
        // away.
        if (!speaking || !away()) return

        if (now == restoring) { restoring = -1; return }
        // Example: music steps from 5 to 4 while speaking, so onMute(true) runs, last[k] becomes 5,
        // and the stream is set back to 5. An up step with nothing muted returns
        // without restoring, so the stream keeps its new level.
        if (now < before) onMute(true)
        else if (muted()) onMute(false)
        else return
        // Put the stream back where it was.
        // For a watched stream, the echo of the restore is dropped by the last check; for an
        // unwatched stream, the restoring check drops it.
        if (k >= 0) last[k] = before else restoring = before
        audio.setStreamVolume(stream, before, 0)
    }

    /**
     * Used by the poller and the settings observer, which report no levels themselves; any
     * difference from last is replayed as a before-and-after change.
     */
    private fun checkVolumes() {
        for (i in watched.indices) {
            val v = audio.getStreamVolume(watched[i])
            if (v != last[i]) changed(watched[i], last[i], v)
        }
    }

    fun setSpeaking(on: Boolean) { speaking = on; apply() }

    // Screen off or locked.
    private fun away() = !power.isInteractive || keyguard.isKeyguardLocked
    /**
     * Defaults to never muted, so until mutedBy is called, up steps never unmute.
     */
    private var muted: () -> Boolean = {false}
    fun mutedBy(f: () -> Boolean) { muted = f }

    private fun apply() {
        val want = speaking && away()
        // Only a switch between taking and not taking does anything, so repeated screen broadcasts
        // are harmless.
        if (want == taking) return
        taking = want
        // Resnapshots the levels so that moves made while the keys were not taken are not read as
        // presses.
        for (i in watched.indices) last[i] = audio.getStreamVolume(watched[i])
        // Clears any queued poll first, so only one poll loop ever runs.
        handler.removeCallbacks(poll)
        if (want) {
            handler.postDelayed(poll, 300)
            // A remote, active, playing session is what routes the volume keys to the provider
            // instead of to a stream.
            session.setPlaybackToRemote(provider)
            session.setPlaybackState(PlaybackState.Builder()
                    .setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
            session.setActive(true)
        } else {
            session.setPlaybackState(PlaybackState.Builder()
                    .setState(PlaybackState.STATE_STOPPED, 0, 1f).build())
            session.setActive(false)
            // Returning to local media playback hands the keys back to the normal streams.
            session.setPlaybackToLocal(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
        }
    }

    // Screen on/off and unlock decide again whether the keys are taken.
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) = apply()
    }

    init {
        session.setCallback(object : MediaSession.Callback() {
            override fun onPlay() {}
            override fun onPause() {}
        }, handler)
        // Delete any leftover volume log.
        try { File(context.filesDir, "volume-log.txt").delete() } catch (_: Exception) {}
        context.registerReceiver(screenReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        })
        // The export flag only exists from API 33; older versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(volumeReceiver,
                IntentFilter(VOLUME_CHANGED), Context.RECEIVER_EXPORTED)
        else context.registerReceiver(volumeReceiver, IntentFilter(VOLUME_CHANGED))
        context.contentResolver.registerContentObserver(
                Settings.System.CONTENT_URI, true, settingsObserver)
    }

    private companion object {
        const val VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION"
        const val EXTRA_STREAM = "android.media.EXTRA_VOLUME_STREAM_TYPE"
        const val EXTRA_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE"
        const val EXTRA_PREV = "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE"
    }

    fun release() {
        handler.removeCallbacks(poll)
        // Each unregister is wrapped because an unregister call throws if the receiver or observer
        // is not registered.
        try { context.unregisterReceiver(screenReceiver) } catch (_: Exception) {}
        try { context.unregisterReceiver(volumeReceiver) } catch (_: Exception) {}
        try { context.contentResolver.unregisterContentObserver(settingsObserver) } catch (_: Exception) {}
        session.setActive(false)
        session.release()
    }
}
