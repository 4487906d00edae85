/*
 * Reads the missed messages of a chat (or the last three of them) from the local copy.
 */
package com.brarerio.claudereader

internal class CatchUpTask(
    private val lastThree: Boolean,
    private val activity: MainActivity,
    private val session: String,
    private val afterId: Long,
    private val upToId: Long,
    private val cache: Cache
) : Runnable {
    override fun run() {
        MainActivity.readMissed(lastThree, activity, session, afterId, upToId, cache)
    }
}
