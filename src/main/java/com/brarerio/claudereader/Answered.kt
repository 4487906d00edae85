/*
 * Remembers, for this process, which asks the phone has answered: a reply marks its session, and
 * the newest ask seen there before the reply counts as done.
 */
package com.brarerio.claudereader

object Answered {
    private val asked = HashMap<String, Long>()
    private val answered = HashMap<String, Long>()

    // The newest ask id the session list has shown for a session.
    @Synchronized fun seen(session: String, askId: Long) {
        if (askId > (asked[session] ?: 0L)) asked[session] = askId
    }

    // A reply went to the session: every ask seen there so far is answered.
    @Synchronized fun mark(session: String) {
        answered[session] = asked[session] ?: 0L
    }

    @Synchronized fun done(session: String, askId: Long): Boolean = askId <= (answered[session] ?: 0L)
}
