/*
 * Equal created times compare as zero, so a stable sort keeps those pins in their input order.
 */
package com.brarerio.claudereader

/** Orders pins by creation time, oldest first. */
class PinCreatedComparator : Comparator<Pin> {
    override fun compare(a: Pin, b: Pin) = compareValues(a.created, b.created)
}
