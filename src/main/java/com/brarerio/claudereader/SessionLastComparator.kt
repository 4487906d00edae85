/*
 * Orders sessions by their last activity, newest first.
 */
package com.brarerio.claudereader

class SessionLastComparator : Comparator<SessionInfo> {
    override fun compare(a: SessionInfo, b: SessionInfo): Int = compareValues(b.last, a.last)
}
