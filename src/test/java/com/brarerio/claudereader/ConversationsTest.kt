/*
 * These tests drive MainActivity under Robolectric against a relay that setUp starts fresh for
 * each test and feeds one conversation, s1. A test may feed more, then starts the activity and
 * works through the drawer's sheets with act and tap. It then checks the drawer titles, the chat
 * texts, what the relay stored and what Prefs recorded. Other tests send synthetic touch events or
 * fold views, then step the main looper's clock so that the animations run to their end. tearDown
 * stops the relay and empties E2E.keyB64, so a key set by one test does not carry into the next.
 */
package com.brarerio.claudereader

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.RelayStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConversationsTest {
    private lateinit var relay: RelayStandIn
    private lateinit var prefs: Prefs
    /**
     * Whole seconds, because feed sends created in seconds.
     */
    private val now = System.currentTimeMillis() / 1000

    @Before fun setUp() {
        relay = RelayStandIn.start(0, "reader", "writer")
        prefs = connect(relay)
        // Old news is an hour before now and Fresh news an hour after, so a clear made at now
        // falls between them.
        feed("s1", "Fix the build", "Old news", now - 3600)
        feed("s1", "Fix the build", "Fresh news", now + 3600)
    }

    @After fun tearDown() { relay.stop(); E2E.keyB64 = "" }

    /**
     * Posts a pc_message to the relay, with created sent as a decimal string.
     */
    private fun feed(session: String, title: String, text: String, created: Long) = relay.feed(mapOf(
        "action" to "pc_message", "session" to session, "title" to title, "text" to text, "created" to "$created"))

    /**
     * setup takes the activity through create, start and resume before the wait for its session
     * list.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { a -> until("the conversations") { a.sessions.isNotEmpty() } }

    /**
     * Walks the tree depth-first, with each view listed before its children's subtrees.
     */
    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /** Taps (or holds) the row of the open sheet that reads `label`. */
    private fun tap(label: String, hold: Boolean = false) {
        // Matches the first TextView whose whole text equals label, so labels must be exact.
        var v = all(ShadowDialog.getLatestDialog().window!!.decorView).first { it is TextView && it.text.toString() == label }
        // The matched label may sit inside a row, so the loop climbs to the nearest clickable
        // ancestor.
        while (!v.isClickable) v = v.parent as View
        if (hold) v.performLongClick() else v.performClick()
        // Runs whatever the click posted, so the next look at the screen sees its result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Holds a conversation in the drawer and picks `action` from its sheet. */
    private fun act(a: MainActivity, name: String, action: String) {
        // The click opens the conversations sheet, and tap then searches that latest dialog.
        a.findViewById<View>(R.id.session).performClick()
        tap(name, hold = true)
        tap(action)
    }

    private fun titles(a: MainActivity) = a.drawerRows().map { it.title }
    private fun texts(a: MainActivity) = a.adapter.items.map { it.text }
    private fun storedNames() = JSONObject(relay.read(mapOf("action" to "names"))).optString("data")

    @Test fun aRenameShowsInTheDrawerAndReachesThePcSealed() {
        // With this key set, the title and text below go to the relay already sealed, and the
        // drawer must show them opened.
        prefs.e2eKey = java.util.Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })
        feed("s3", E2E.encryptText("Plan the trip"), E2E.encryptText("Pack light."), now)
        val a = start()
        act(a, "Plan the trip", "Rename")
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        (all(d.window!!.decorView).first { it is EditText } as EditText).setText("Trip notes")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("Trip notes" in titles(a))
        until("the sealed names at the relay") {
            // The names map reaches the relay sealed, marked by its e1: prefix, and opens to JSON
            // from session to name.
            storedNames().startsWith("e1:") && E2E.decryptText(storedNames()) == "{\"s3\":\"Trip notes\"}"
        }
    }

    @Test fun aBlankRenameUndoesItAndTellsThePc() {
        val a = start()
        a.rename("s1", "Build fixes")
        until("sent") { storedNames() == "{\"s1\":\"Build fixes\"}" }
        // A name of only spaces counts as blank: the drawer falls back to the fed title and the
        // relay's map empties to {}.
        a.rename("s1", "  ")
        assertEquals(listOf("Fix the build"), titles(a))
        until("the undo sent") { storedNames() == "{}" }
    }

    @Test fun pinnedComeFirstAndArchivedLeaveTheDrawerUntilBroughtBack() {
        feed("s2", "Plan the trip", "Pack light.", now + 7200)
        val a = start()
        // s2's message at now + 7200 is newer than s1's at now + 3600, so s2 leads before any pin.
        until("both") { titles(a) == listOf("Plan the trip", "Fix the build") }
        act(a, "Fix the build", "Pin to the top")
        // The pin puts s1 first even though its activity is older.
        assertEquals(listOf("Fix the build", "Plan the trip"), titles(a))
        act(a, "Plan the trip", "Archive")
        assertEquals(listOf("Fix the build"), titles(a))
        a.findViewById<View>(R.id.session).performClick()
        // The archived row shows its count, here 1.
        tap("Archived (1)")
        tap("Plan the trip", hold = true)
        // Picking Archive on a conversation that is already archived brings it back into the
        // drawer.
        tap("Archive")
        assertEquals(listOf("Fix the build", "Plan the trip"), titles(a))
    }

    @Test fun deletingAConversationRemovesItAtTheRelayAndHere() {
        val a = start()
        a.open("s1", "Fix the build")
        val cache = Cache.shared(a, prefs.url)
        // The wait covers both the chat and the local cache, so the delete test has stored items
        // to remove.
        until("the chat") { texts(a).size == 2 && cache.everything("s1").size == 2 }
        act(a, "Fix the build", "Delete the conversation")
        until("gone from the drawer") { a.drawerRows().isEmpty() }
        val deleted = JSONObject(relay.read(mapOf("action" to "pc_inbox"))).getJSONArray("deleted").getJSONObject(0)
        // The relay records the delete for s1 with a before of 0.
        assertEquals("s1" to 0L, deleted.getString("session") to deleted.getLong("before"))
        assertTrue(cache.everything("s1").isEmpty())
        assertEquals("", prefs.session)
    }

    @Test fun clearingOlderMessagesHidesThem() {
        val a = start()
        a.open("s1", "Fix the build")
        until("the chat") { texts(a) == listOf("Old news", "Fresh news") }
        act(a, "Fix the build", "Clear older messages")
        until("the old one hidden") { texts(a) == listOf("Fresh news") }
        // The mark is at or after now, so Old news at now - 3600 falls before it.
        assertTrue(prefs.clearedBefore("s1") >= now)
    }

    @Test fun whatTheRelayStillHoldsFromBeforeAClearStaysHidden() {
        // This reply is 60 seconds older than the clear mark set below, and it appears in texts
        // unless it is hidden.
        relay.feed(mapOf("action" to "pc_reply", "session" to "s1", "text" to "Old reply", "created" to "${now - 60}"))
        prefs.setClearedBefore("s1", now)
        val a = start()
        a.open("s1", "Fix the build")
        until("the chat") { texts(a).isNotEmpty() }
        assertEquals(listOf("Fresh news"), texts(a))
    }

    /** Two fingers, one above the other around the middle of `v`, moving from `from` to `to` apart. */
    private fun pinch(a: MainActivity, v: View, from: Float, to: Float) {
        // Screen coordinates of v, so that the fingers land on it when dispatched to the activity.
        val r = android.graphics.Rect().also { v.getGlobalVisibleRect(it) }
        val t = SystemClock.uptimeMillis()
        val ids = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        // Finger i sits at centre y + gap/2 × (2i - 1): with a gap of 160, one finger is 80 above
        // the centre and one is 80 below.
        fun ev(action: Int, n: Int, gap: Float, dt: Long) = MotionEvent.obtain(t, t + dt, action, n, ids,
            Array(n) { i -> MotionEvent.PointerCoords().apply { x = r.exactCenterX(); y = r.exactCenterY() + gap / 2 * (2 * i - 1); pressure = 1f; size = 1f } },
            0, 0, 1f, 1f, 0, 0, 0, 0)
        // Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 1, from, 0))
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN or second, 2, from, 10))
        // Ten moves at 16 ms steps widen the gap linearly; from 160 to 310 it goes 175, 190, and
        // so on up to 310.
        for (i in 1..10) a.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 2, from + (to - from) * i / 10, 10L + i * 16))
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP or second, 2, to, 200))
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 1, to, 210))
    }

    @Test fun aPinchOverTheChatScalesItsTextAndKeepsItForTheView() {
        val a = start()
        pinch(a, a.chat, 160f, 310f)
        // The gap grows 310 / 160, about 1.94 times, and the test asks only for more than 1.3.
        assertTrue(a.adapter.scale > 1.3f)
        assertFalse(a.pinching)
        assertEquals(a.adapter.scale, prefs.textScale("claude"))
        // The scale is kept per view: sol shows 1, and going back to claude restores the stored
        // value.
        a.switchView("sol")
        assertEquals(1f, a.adapter.scale)
        a.switchView("claude")
        assertEquals(prefs.textScale("claude"), a.adapter.scale)
    }

    @Test fun aPinchElsewhereLeavesTheText() {
        val a = start()
        // A pinch over the reply field must change neither the shown scale nor the stored one.
        pinch(a, a.findViewById(R.id.replyText), 160f, 310f)
        assertEquals(1f, a.adapter.scale)
        assertEquals(1f, prefs.textScale("claude"))
    }

    @Test fun aClosingFoldEndsWithEveryMovedViewBackInPlace() {
        val a = start()
        val box = a.findViewById<View>(R.id.missedBox)
        val attach = a.findViewById<View>(R.id.attachScroll)
        box.visibility = View.VISIBLE
        attach.visibility = View.VISIBLE
        // Both views are shown and laid out first, so the fold has neighbours to move.
        shadowOf(Looper.getMainLooper()).idle()
        val root = attach.parent as ViewGroup
        a.fold(box, false)
        // Runs right after the fold's own listener, at the first frame of the new layout.
        var moved = 0f
        root.viewTreeObserver.addOnGlobalLayoutListener { if (moved == 0f) moved = attach.translationY }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // A positive offset shows that the neighbour started shifted, then moved back.
        assertTrue(moved > 0f)
        assertEquals(View.GONE, box.visibility)
        // After 400 ms every child of root sits back at translation 0.
        assertEquals(List(root.childCount) { 0f }, List(root.childCount) { root.getChildAt(it).translationY })
        assertEquals(null, a.chat.clipBounds)
        assertEquals(null, a.foldAnim)
    }

    @Test fun aNewerFoldFinishesAnOpeningOneStillWaiting() {
        val a = start()
        val side = a.findViewById<View>(R.id.sideViews)
        a.fold(side, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // The second fold starts while the opening of side is still pending, and it must bring
        // that opening to its end: side is visible and fully opaque.
        a.fold(side, true)
        a.fold(a.findViewById(R.id.missedBox), true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.VISIBLE, side.visibility)
        assertEquals(1f, side.alpha)
    }
}
