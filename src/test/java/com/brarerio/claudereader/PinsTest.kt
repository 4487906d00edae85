/*
 * Drives the pins screens of MainActivity and the PinStore behind them. The cases cover pinning
 * from a message's actions, listing, saving and restoring named sets, sending a summary or a work
 * order to the relay, and the orders list. Others check the plain rules for marks, sentence
 * splitting and settling yellow pins. Each test gets a new relay and store with one message in s1.
 * Dialogs are worked by label with tap, latestAlert waiting for a newly shown alert, and ok
 * draining the main looper after the positive button.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import standin.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class PinsTest {
    private lateinit var relay: RelayStandIn
    private lateinit var prefs: Prefs
    private lateinit var store: PinStore
    /**
     * A red whole pin on m1; red pins read as "against" in the summary.
     */
    private val ship = Pin("m1", "Ship it.", PIN_RED, who = "Claude")

    /**
     * Each test starts its own relay and feeds s1 one message, "Ship it. Then rest.", before
     * anything opens.
     */
    @Before fun setUp() {
        relay = RelayStandIn.start(0, "reader", "writer")
        prefs = connect(relay)
        store = PinStore(RuntimeEnvironment.getApplication())
        relay.feed(mapOf("action" to "pc_message", "session" to "s1", "title" to "Fix the build", "text" to "Ship it. Then rest."))
    }

    @After fun tearDown() = relay.stop()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Every text in the dialog, buttons included since they are TextViews.
     */
    private fun texts(d: Dialog) = views(d.window!!.decorView).mapNotNull { (it as? TextView)?.text?.toString() }

    /**
     * Waits for a showing alert other than after, so a follow-up alert is not mistaken for the one
     * just confirmed; null accepts any.
     */
    private fun latestAlert(after: Dialog?): AlertDialog {
        until("a dialog") { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== after && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** The dialog's OK, whose listener runs from the main looper. */
    private fun ok(d: AlertDialog) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The latest dialog right after Pins.screen is taken to be the pins screen.
     */
    private fun pinned(a: MainActivity): Dialog {
        Pins.screen(a, store, "s1", "Fix the build", a)
        return ShadowDialog.getLatestDialog()
    }

    @Test fun aPinnedMessageIsMarkedAndListed() {
        val a = start()
        a.open("s1", "Fix the build")
        until("the message") { a.adapter.count == 1 }
        // Opens the first message's actions; "Against" is the colour chosen after Pin the message.
        a.actions(a.adapter.items[0])
        tap(ShadowDialog.getLatestDialog(), "Pin the message")
        tap(ShadowDialog.getLatestDialog(), "Against")
        val bubble = (a.adapter.getView(0, null, a.chat) as ViewGroup).getChildAt(0)
        // The row's first child is the bubble, and its description names the pin colour.
        assertEquals("Pinned: Against", bubble.contentDescription)
        a.findViewById<View>(R.id.sideMore).performClick()
        tap(ShadowDialog.getLatestDialog(), "Pinned")
        val screen = texts(ShadowDialog.getLatestDialog())
        // The screen groups pins under their colour with a count and shows the whole message text.
        assertTrue(screen.toString(), "Against  (1)" in screen && "Ship it. Then rest." in screen)
    }

    @Test fun aSavedSetRestores() {
        store.put("s1", ship)
        val screen = pinned(start())
        tap(screen, "⋯")
        tap(ShadowDialog.getLatestDialog(), "Save these as a named set")
        // OK without typing keeps the default name, which the later menu item shows is the chat
        // title; saving empties the current pins.
        ok(latestAlert(null))
        assertEquals(emptyList<Pin>(), store.current("s1"))
        tap(screen, "⋯")
        // The pins screen stays open, so its ⋯ menu is reopened for each step.
        tap(ShadowDialog.getLatestDialog(), "Open \"Fix the build\"")
        tap(screen, "⋯")
        tap(ShadowDialog.getLatestDialog(), "Add these to the current pins")
        assertEquals(listOf(ship), store.current("s1"))
        assertEquals(listOf("Fix the build"), store.sets("s1").map { it.name })
    }

    @Test fun theSummaryIsAskedOfTheGroupAndTheReplyQuotesThePins() {
        store.put("s1", ship)
        val a = start()
        tap(pinned(a), "Summary")
        until("the request") { relay.replies("group-general").isNotEmpty() }
        val item = "[From the chat]\n--- Claude · pinned against: Ship it."
        // The request goes to group-general, headed by the collab mode line, and the item names
        // who pinned it and "against" for red.
        assertEquals("[Collab mode: pins]\n\n$item", relay.replies("group-general").single()["text"])
        tap(pinned(a), "Use in reply")
        assertEquals(item, a.findViewById<TextView>(R.id.replyText).text.toString())
    }

    @Test fun aWorkOrderWithASettledYellowPinReachesThePc() {
        // One known order, whose folder the new order takes.
        relay.feed(mapOf("action" to "pc_orders", "data" to """{"orders":[{"id":"o1","title":"Old","folder":"C:/work/app"}]}"""))
        val maybe = Pin("m2", "Add tests?", PIN_YELLOW)
        store.put("s1", ship.copy(color = PIN_GREEN))
        store.put("s1", maybe)
        val a = start()
        tap(pinned(a), "Work order")
        val settle = latestAlert(null)
        // The yellow pin is settled first; "A task" puts it with the green one.
        tap(settle, "A task")
        ok(settle)
        // The order dialog follows the settle dialog, so the wait skips settle.
        val order = latestAlert(settle)
        views(order.window!!.decorView).filterIsInstance<EditText>().first { it.hint == "What should be done" }.setText("Cover the parser")
        ok(order)
        until("the order") { relay.replies("control").isNotEmpty() }
        val cmd = JSONObject(relay.replies("control").single()["text"] as String)
        assertEquals("work-order", cmd.getString("cmd"))
        assertEquals("C:/work/app", cmd.getString("folder"))
        assertEquals("Cover the parser", cmd.getString("note"))
        val pins = cmd.getJSONArray("pins")
        // The green pin, then the settled yellow, in the order stored; mustNot stays empty since
        // no pin was red or set as must not.
        assertEquals(listOf("Ship it.", "Add tests?"), (0 until pins.length()).map { pins.getJSONObject(it).getString("text") })
        assertEquals(0, cmd.getJSONArray("mustNot").length())
        // The folder is remembered for the next order.
        assertEquals("C:/work/app", prefs.lastOrderFolder)
    }

    @Test fun theOrdersListShowsTheSelectedCrewsOrders() {
        relay.feed(mapOf("action" to "pc_state", "pc" to """{"crews":[{"id":"default"},{"id":"ops"}]}"""))
        relay.feed(mapOf("action" to "pc_orders", "data" to """{"orders":[
            {"id":"o1","title":"Paint the fence","folder":"fence","crew":"ops","status":"open"},
            {"id":"o2","title":"Mow the lawn","folder":"garden","crew":"default","status":"open"}]}"""))
        val a = start()
        // The crews arrive through a poll, so the list waits for both.
        until("the crews") { CrewConfig.all(prefs).size == 2 }
        a.openOrders()
        val list = views(latestAlert(null).window!!.decorView).filterIsInstance<ListView>().single()
        // Only the default crew's order shows, written as title · folder · status.
        until("the row") { list.adapter.getItem(0) == "Mow the lawn · garden · open" }
        assertEquals(1, list.adapter.count)
    }

    @Test fun wholePinsOutrankSentencesAndRedOutranksYellowOutranksGreen() {
        store.put("s1", Pin("m1", "A.", PIN_YELLOW, sentence = true))
        store.put("s1", Pin("m1", "B.", PIN_RED, sentence = true))
        store.put("s1", Pin("m2", "C.", PIN_GREEN, sentence = true))
        store.put("s1", Pin("m2", "D.", PIN_YELLOW, sentence = true))
        store.put("s2", Pin("m3", "All", PIN_GREEN))
        store.put("s2", Pin("m3", "E.", PIN_RED, sentence = true))
        // Saved sets leave the chat unmarked.
        store.put("s3", Pin("m4", "F.", PIN_RED))
        store.saveSet("s3", "old")
        // Per message the strongest pin wins: a whole pin beats any sentence pin (m3 green over
        // red), and among sentences red beats yellow beats green (m1 red, m2 yellow); s3's pin
        // went into a saved set, so m4 has no mark.
        assertEquals(mapOf("m1" to PIN_RED, "m2" to PIN_YELLOW, "m3" to PIN_GREEN), store.marks())
    }

    @Test fun sentencesCarryMarkersAndAbbreviations() {
        // Bold marks and list dashes are dropped, a lone "1." joins the next line, "e.g." and a
        // title abbreviation mid-line do not end a sentence, a line break does, and the quoted ">
        // x" line gives none.
        assertEquals(listOf("Use tools, e.g. hammers.", "Dr. Smith left.", "1. Sand it.", "Then paint.", "Ask Mr.", "Ok"),
            sentencesOf("**Use tools, e.g. hammers.** Dr. Smith left.\n1.\n- Sand it. Then paint.\nAsk Mr.\n> x\nOk"))
    }

    @Test fun settlingYellowSplitsTasksFromMustNots() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val (green, red) = Pin("a", "A", PIN_GREEN) to Pin("d", "D", PIN_RED)
        val yellow = listOf("B", "C", "E").map { Pin(it.lowercase(), it, PIN_YELLOW) }
        var got: Pair<List<Pin>, List<Pin>>? = null
        // With no yellow pins the callback runs at once: greens first, reds second.
        Pins.settleYellow(act, listOf(green, red)) { u, s -> got = u to s }
        assertEquals(listOf(green) to listOf(red), got)
        Pins.settleYellow(act, listOf(green) + yellow + red) { u, s -> got = u to s }
        val d = latestAlert(null)
        // The index picks which yellow row's button is pressed: B becomes a task, C a must not,
        // and E, left unset, lands in neither list.
        tap(d, "A task", 0)
        tap(d, "Must not", 1)
        ok(d)
        assertEquals(listOf(green, yellow[0]) to listOf(red, yellow[1]), got)
    }
}
