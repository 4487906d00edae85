/*
 * The one-shot unread check for when the reader service is not running: a push wake-up (or the
 * job scheduler) runs it, it asks the relay for a summary and posts the unread count.
 */
package com.brarerio.claudereader

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context

class BadgeJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Thread { checkNow(this); jobFinished(params, false) }.start()
        return true
    }

    override fun onStopJob(params: JobParameters) = false

    companion object {
        fun checkNow(ctx: Context) {}
    }
}
