/*
 * Orders SessionInfo by last, largest first, with nulls last.
 */
package com.brarerio.claudereader

import java.util.Comparator

class ChatsForComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((b as SessionInfo).last, (a as SessionInfo).last)
}
