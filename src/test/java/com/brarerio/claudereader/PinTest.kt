/*
 * Checks Pin identity, its JSON round trip and the per-session record of answered asks, none of
 * which needs an activity.
 */
package com.brarerio.claudereader

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinTest {
    @Test fun wholePinsAreKnownByKeyAndSentencePinsByKeyAndText() {
        val whole = Pin("m1", "All of it", PIN_GREEN)
        // Whole pins match by message key alone, so text and colour may change; sentence pins also
        // need equal text, and a whole pin never matches a sentence pin.
        assertTrue(whole.same(whole.copy(text = "edited", color = PIN_RED)))
        val s = Pin("m1", "One sentence.", PIN_YELLOW, sentence = true)
        assertFalse(whole.same(s))
        assertTrue(s.same(s.copy(color = PIN_RED)))
        assertFalse(s.same(s.copy(text = "Another sentence.")))
    }

    @Test fun aPinSurvivesItsJson() {
        val p = Pin("r7", "Ship it.", PIN_RED, sentence = true, who = "Sol", created = 1700000000, at = 42)
        assertEquals(p, Pin.of(JSONObject(p.json().toString())))
    }

    /**
     * Answered is reached through its type, so its state outlives the test; the unusual session
     * name keeps it apart. Only asks seen before mark count as done, and a later one stays open.
     */
    @Test fun answeredCountsOnlyTheAsksSeenBeforeTheReply() {
        Answered.seen("s-answered", 10)
        assertFalse(Answered.done("s-answered", 10))
        Answered.mark("s-answered")
        assertTrue(Answered.done("s-answered", 10))
        Answered.seen("s-answered", 12)
        assertFalse(Answered.done("s-answered", 12))
    }
}
