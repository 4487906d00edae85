/*
 * Robolectric tests that drive MainActivity against a RelayStandIn relay fed with a two-crew
 * pc_state. They check the crew picker, the crew menus and the CrewConfig and CrewRoute helpers.
 * setUp feeds the state and three chats before every test: s9 is the ops crew's chat, and s1 and
 * s3 are the default crew's. Each UI test reaches its dialog through the sideMore menu and acts in
 * it. It then reads the single command the app posted to the "control" session and checks that
 * command's JSON fields.
 */
package com.brarerio.claudereader

import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class CrewsTest {
    /**
     * Both are assigned again in setUp for each test, so no test sees another's relay or settings.
     */
    private lateinit var relay: RelayStandIn
    private lateinit var prefs: Prefs

    // Two crews as the PC reports them: s9 is the "ops" crew's, every other chat the default crew's.
    private val state = JSONObject("""{crews: [
        {id: 'default', project: 'C:\\Work\\App\\', recipe: {name: 'Main', members: [{id: 'claude', name: 'Ada'}, {id: 'gpt', name: 'Gus'}]},
         members: {claude: {session: 's1'}},
         screenViews: [{id: 'shop', title: 'Shopping', template: 'checklist', revision: 3,
           data: {items: [{id: 'milk', title: 'Milk', checked: false}]}, actions: [{id: 'done', label: 'Done', kind: 'submit'}]}]},
        {id: 'ops', recipe: {name: 'Ops', members: [{id: 'claude', name: 'Cy', aliases: ['cyrus'], role: 'lead', ai: 'claude-code', model: 'claude-opus-4-1',
           style: '', color: '', solo: true, group: true}]},
         members: {claude: {session: 's9'}}, source: {kind: 'legacy-project', name: 'old'}}],
      collab: [{name: 'lilpigs', root: 'C:/games/topdown-adventure', solThread: 'sol-1', claude: 's1'}],
      automation: [{crew: 'default', triggers: [{id: 'nightly', type: 'manual', enabled: true}]}]}""")

    @Before fun setUp() {
        relay = RelayStandIn.start(0, "reader", "writer")
        prefs = connect(relay)
        // The crews arrive as one pc_state feed, with the whole state serialized under "pc".
        relay.feed(mapOf("action" to "pc_state", "pc" to state.toString()))
        feed("s1", "Fix the build")
        feed("s9", "Deploy")
        // s3's title ends with the last folder of lilpigs' root, which the Projects test expects
        // to put s3 first.
        feed("s3", "Levels (topdown-adventure)")
    }

    @After fun tearDown() = relay.stop()

    /**
     * Every fed message has the text "Hi", so only the session and title differ between chats.
     */
    private fun feed(session: String, title: String) =
        relay.feed(mapOf("action" to "pc_message", "session" to session, "title" to title, "text" to "Hi"))

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * views gets the dialog's decorView, and window!! throws if the dialog has no window.
     */
    private fun all(d: Dialog) = views(d.window!!.decorView)

    /**
     * Entries are found by their visible label, so renaming a menu item breaks these tests.
     */
    private fun menu(a: MainActivity, entry: String) {
        a.findViewById<View>(R.id.sideMore).performClick()
        tap(ShadowDialog.getLatestDialog(), entry)
    }

    /**
     * Only a showing alert that is not `after` passes. A test stepping through nested alerts
     * passes the previous one to get the new one, and null accepts any showing alert.
     */
    private fun latestAlert(after: Dialog?): AlertDialog {
        until("a dialog") { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== after && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * single() throws if more than one reply reached "control", so each test may post just one
     * command. Its "text" is parsed as the command JSON.
     */
    private fun control(): JSONObject {
        until("a command on control") { relay.replies("control").isNotEmpty() }
        return JSONObject(relay.replies("control").single()["text"] as String)
    }

    @Test fun choosingACrewChangesTheConversations() {
        val a = start()
        val select = a.findViewById<Spinner>(R.id.crewSelect)
        // The ops chat s9 must be absent here, because the selected crew is default.
        until("the default crew's chats") { select.visibility == View.VISIBLE && a.drawerRows().map { it.title }.toSet() == setOf("Fix the build", "Levels (topdown-adventure)") }
        a.open("s1", "Fix the build")
        // Index 1 is ops, following the crews' order in the state.
        select.setSelection(1)
        until("the ops crew's chats") { a.drawerRows().map { it.title } == listOf("Deploy") }
        assertEquals("ops", prefs.selectedCrew)
        // A crew opens first in its Group view, titled as the rail names it.
        assertEquals("group-old" to "Group", prefs.session to a.findViewById<TextView>(R.id.session).text.toString())
        // Back in the first crew, the conversation it was left in.
        select.setSelection(0)
        until("the first crew again") { prefs.selectedCrew == "default" }
        // Returning to default restores the session s1 with view claude, the member whose session
        // s1 is.
        assertEquals("s1" to "claude", prefs.session to prefs.view)
    }

    @Test fun aCrewScreenActionReachesTheControlSession() {
        val a = start()
        until("the crews") { CrewConfig.all(prefs).size == 2 }
        menu(a, "Crew screens")
        // Item 0 opens the shop screen, default's only screen view.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val screen = ShadowAlertDialog.getLatestAlertDialog()
        // Checking Milk adds values.milk, keyed by the item id. The command carries it with the
        // screen's revision 3 and the action id "done".
        all(screen).filterIsInstance<CheckBox>().single { it.text == "Milk" }.isChecked = true
        tap(screen, "Done")
        val cmd = control()
        assertEquals("crew-screen-action", cmd.getString("cmd"))
        assertEquals("default", cmd.getString("crew"))
        assertEquals("done", cmd.getString("action"))
        assertEquals(3, cmd.getJSONObject("request").getInt("revision"))
        assertTrue(cmd.getJSONObject("request").getJSONObject("values").getBoolean("milk"))
    }

    @Test fun theCrewBuilderSendsItsRequestAndTheChatLeavesItOut() {
        val a = start()
        menu(a, "Crew builder")
        // "Start empty" is what puts template "empty" in the command body.
        tap(latestAlert(null), "Start empty")
        val cmd = control()
        assertEquals("crew-builder", cmd.getString("cmd"))
        assertEquals("empty", cmd.getJSONObject("command").getJSONObject("body").getString("template"))
        // A command on "control" is no conversation's message.
        a.findViewById<View>(R.id.refresh).performClick()
        until("the chat") { a.adapter.count > 0 }
        // No item is mine, so the builder command was not shown as a sent message.
        assertTrue(a.adapter.items.none { it.mine })
    }

    @Test fun anAutomationRunReachesTheControlSession() {
        val a = start()
        until("the crews") { CrewConfig.all(prefs).size == 2 }
        menu(a, "Tools and automations")
        val d = latestAlert(null)
        // A trigger's row reads "Run " plus its id. The command maps the trigger's type to
        // operation, its id to trigger, and adds the crew id.
        until("the triggers") { all(d).any { (it as? TextView)?.text == "Run nightly" } }
        tap(d, "Run nightly")
        val cmd = control()
        assertEquals("crew-automation", cmd.getString("cmd"))
        assertEquals(listOf("manual", "nightly", "default"), cmd.getJSONObject("command").run {
            listOf(getString("operation"), getString("trigger"), getString("crew")) })
    }

    @Test fun theProjectsSheetListsTheProjectsAndSendsAChange() {
        val a = start()
        // All three fed chats must be known before the sheet can name s1's title and offer s3.
        until("sessions") { a.sessions.size == 3 }
        menu(a, "Projects")
        until("the sheet") { all(ShadowDialog.getLatestDialog()).any { (it as? TextView)?.text == "lilpigs" } }
        val sheet = ShadowDialog.getLatestDialog()
        // The project's current claude session appears by its chat title, s1's.
        assertTrue(all(sheet).any { (it as? TextView)?.text == "Claude:  Fix the build" })
        all(sheet).first { (it as? TextView)?.text == "Change" }.performClick()
        // The session whose title names the project's folder comes first.
        shadowOf(latestAlert(null)).clickOnItem(0)
        // Confirming posts collab-claude with the chosen s3 as session and the collab entry's s1
        // as previous.
        latestAlert(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val cmd = control()
        assertEquals("collab-claude", cmd.getString("cmd"))
        assertEquals("lilpigs", cmd.getString("project"))
        assertEquals("s3", cmd.getString("session"))
        assertEquals("s1", cmd.getString("previous"))
    }

    @Test fun theMembersEditorSavesItsPatch() {
        val a = start()
        menu(a, "Crew members")
        val crews = latestAlert(null)
        // Item 1 is the ops crew, and item 0 of its members is its only member.
        shadowOf(crews).clickOnItem(1)
        val members = latestAlert(crews)
        shadowOf(members).clickOnItem(0)
        // Save takes its listener once the dialog has shown.
        val edit = latestAlert(members)
        // Only the name changes, yet the patch also carries the unchanged aliases, ai and model.
        all(edit).filterIsInstance<EditText>().first { it.text.toString() == "Cy" }.setText("Cyrus")
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val cmd = control()
        assertEquals("crew-member", cmd.getString("cmd"))
        assertEquals("ops", cmd.getString("crew"))
        assertEquals("claude", cmd.getString("member"))
        val patch = cmd.getJSONObject("patch")
        assertEquals("Cyrus", patch.getString("name"))
        assertEquals("cyrus", patch.getJSONArray("aliases").getString(0))
        assertEquals("claude-code", patch.getString("ai"))
        assertEquals("claude-opus-4-1", patch.getString("model"))
    }

    @Test fun theCrewOfASessionAndItsMembers() {
        CrewConfig.sync(prefs, state)
        assertEquals("ops", CrewConfig.crew(prefs, "s9")?.optString("id"))
        // Group ids resolve by crew id after "group-crew-" or by the crew's source name after
        // "group-". ops' source name "old" is why group-old finds ops.
        assertEquals("ops", CrewConfig.crew(prefs, "group-crew-ops")?.optString("id"))
        assertEquals("ops", CrewConfig.crew(prefs, "group-old")?.optString("id"))
        // An unknown session falls to default, but an unknown crew id after "group-crew-" gives
        // null.
        assertEquals("default", CrewConfig.crew(prefs, "elsewhere")?.optString("id"))
        assertNull(CrewConfig.crew(prefs, "group-crew-gone"))
        // A missing crews array keeps the list.
        CrewConfig.sync(prefs, JSONObject())
        assertEquals(2, CrewConfig.all(prefs).size)
        // "sol" is the recipe's "gpt"; an empty session asks the selected crew.
        assertEquals("Gus", CrewConfig.name(prefs, "sol", "s1"))
        prefs.selectedCrew = "ops"
        // With ops selected, claude names ops' member. ops has no gpt member, so sol falls back to
        // "GPT".
        assertEquals("Cy", CrewConfig.name(prefs, "claude", ""))
        assertEquals("GPT", CrewConfig.name(prefs, "sol", ""))
    }

    @Test fun whichCrewAnOrderOrReplyBelongsTo() {
        CrewConfig.sync(prefs, state)
        fun order(s: String) = CrewConfig.orderBelongs(prefs, JSONObject(s))
        // A lowercase, forward-slash folder still matches default's project, so the order belongs.
        // An explicit crew ops or a sender in s9 points it at ops instead.
        assertTrue(order("{folder: 'c:/work/app'}"))
        assertTrue(order("{session: 'elsewhere'}"))
        assertFalse(order("{crew: 'ops', folder: 'c:/work/app'}"))
        assertFalse(order("{from: {session: 's9'}}"))
        // In s1 a claude reply fits the claude view but not the sol view, and the group view in
        // general fits. An s9 reply fits only when orderChat is set.
        assertTrue(CrewConfig.replyFits(prefs, "s1", "claude", "claude"))
        assertFalse(CrewConfig.replyFits(prefs, "s1", "sol", "claude"))
        assertTrue(CrewConfig.replyFits(prefs, "general", "group", "claude"))
        assertFalse(CrewConfig.replyFits(prefs, "s9", "claude", "claude"))
        assertTrue(CrewConfig.replyFits(prefs, "s9", "claude", "claude", orderChat = true))
    }

    @Test fun aRoutedTextPacksAndUnpacks() {
        val route = """{"crew":"ops","run":"r1","session":"s9"}"""
        // The route JSON is compared after a JSONObject round trip, so its key order and spacing
        // need not survive packing.
        val packed = CrewRoute.pack("Go", route)
        assertEquals("Go" to JSONObject(route).toString(), CrewRoute.unpack(packed))
        // An empty route leaves the text unpacked. Plain text unpacks to itself with an empty
        // route.
        assertEquals("Go", CrewRoute.pack("Go", ""))
        assertEquals("plain" to "", CrewRoute.unpack("plain"))
        // Emptying the run id or cutting the last character both give the invalid-message text
        // with no route.
        assertEquals("(Invalid crew message)" to "", CrewRoute.unpack(packed.replace("r1", "")))
        assertEquals("(Invalid crew message)" to "", CrewRoute.unpack(packed.dropLast(1)))
    }
}
