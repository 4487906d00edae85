/*
 * Runnable that forwards its captured flag, name, start and end times and cache to
 * MainActivity.lambda159 when run.
 */
package com.brarerio.claudereader

internal class MainActivityLambda159(
    private val flag: Boolean,
    private val activity: com.brarerio.claudereader.MainActivity,
    private val name: String,
    private val start: Long,
    private val end: Long,
    private val cache: Cache
) : Runnable {
    override fun run() {
        MainActivity.lambda159(flag, activity, name, start, end, cache)
    }
}
