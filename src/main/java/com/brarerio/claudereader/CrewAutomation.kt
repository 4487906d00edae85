/*
 * Shows a dialog for the selected crew's automation: it lists triggers and jobs from the PC's
 * state and sends commands back through the relay. `draw` rebuilds every view from one crew's
 * state object. `refresh` fetches state on a background thread and hands it to `draw` on the UI
 * thread. `send` saves each command per crew, then posts it on its own thread. `status` is only
 * assigned by `draw`, so `draw` must run before any click or refresh touches it.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.app.AlertDialog
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object CrewAutomation {
    /**
     * `getJSONObject` throws if an element is not an object, so one bad row fails the whole
     * refresh or draw.
     */
    private fun rows(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }
    fun open(activity: Activity, prefs: Prefs) {
        // With no crew selected the dialog is never built or shown.
        val selected = CrewConfig.selected(prefs) ?: return
        val crew = selected.optString("id")
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 12, 24, 12) }
        val dialog = AlertDialog.Builder(activity).setTitle("Tools and automations").setView(ScrollView(activity).apply { addView(root) }).setNegativeButton("Close", null).create()
        val local = activity.getSharedPreferences("crew-automation", Activity.MODE_PRIVATE)
        // This is replaced on every `draw` by the last label added, so messages always land on the
        // visible status line.
        lateinit var status: TextView
        fun label(text: String) = TextView(activity).apply { this.text = text; setPadding(0,12,0,8); root.addView(this) }
        fun button(text: String, action: () -> Unit) = Button(activity).apply {
            this.text = text; isAllCaps = false; root.addView(this)
            // Exceptions thrown synchronously by an action, such as a missing key or no saved
            // command, appear as the status text.
            setOnClickListener { try { action() } catch (e: Exception) { status.text = e.message } }
        }
        fun send(body: JSONObject) {
            if (prefs.replyKey.isEmpty()) throw IllegalStateException("Add the reply key in Settings first")
            // A body without a crew is stamped with this crew. A retried body from another crew is
            // rejected before anything is saved.
            if (body.has("crew") && body.getString("crew") != crew) throw IllegalStateException("Saved command belongs to another crew")
            // The last command is kept per crew so it can be retried
            body.put("crew", crew); local.edit().putString("last-$crew", body.toString()).commit()
            status.text = "Sending..."
            Thread {
                try { Relay(prefs.url,prefs.key).reply("control", JSONObject().put("cmd","crew-automation").put("command",body).toString(), prefs.replyKey)
                    // Any failure reports delivery as uncertain rather than failed, because the
                    // reply may already have reached the relay.
                    activity.runOnUiThread { status.text = "Sent. Refresh automations after the PC processes it." } }
                catch (_: Exception) { activity.runOnUiThread { status.text = "Delivery uncertain. Refresh before retrying." } }
            }.start()
        }
        // Declared ahead because `refresh` calls `draw`, while `draw`'s buttons call `refresh` and
        // `send`.
        lateinit var draw: (JSONObject) -> Unit
        fun refresh() {
            status.text = "Refreshing..."
            Thread {
                try {
                    val (_, pcState) = Relay(prefs.url,prefs.key).state()
                    if (pcState == null) throw IllegalStateException("PC is unavailable")
                    val automation = pcState.optJSONArray("automation") ?: JSONArray()
                    val crewState = rows(automation).firstOrNull { it.optString("crew") == crew } ?: throw IllegalStateException("No automation state for this crew")
                    // Skips redrawing once the dialog is closed, since the fetch may finish after
                    // dismissal.
                    activity.runOnUiThread { if (dialog.isShowing) draw(crewState) }
                } catch (e: Exception) { activity.runOnUiThread { status.text = e.message } }
            }.start()
        }
        // Clearing and re-adding everything means old buttons and the old status label are
        // discarded on each draw.
        draw = { crewState ->
            root.removeAllViews()
            label("Questions and actions stay with this crew. Setup and approved access are required before enabling triggers. Stop all cancels waiting and running automation.")
            for (trigger in rows(crewState.optJSONArray("triggers") ?: JSONArray())) {
                val id = trigger.getString("id"); val enabled = trigger.optBoolean("enabled")
                label("$id (${trigger.getString("type")})")
                // Sends the opposite of the current flag, so an enabled trigger sends `enabled`
                // false.
                button((if (enabled) "Disable " else "Enable ") + id) { send(JSONObject().put("operation","enable").put("trigger",id).put("enabled",!enabled).put("confirmed",true)) }
                // Each click makes a new event id. Only "Retry last command" resends the saved
                // body with the same id.
                if (trigger.getString("type") == "manual") button("Run $id") { send(JSONObject().put("operation","manual").put("trigger",id).put("event",UUID.randomUUID().toString())) }
            }
            for (job in rows(crewState.optJSONArray("jobs") ?: JSONArray())) {
                label("${job.getString("trigger")}: ${job.getString("status")}")
                // `run` falls back to the job id when absent. A missing `question` makes `put`
                // drop that key.
                val route = JSONObject().put("crew",crew).put("run",job.optString("run",job.getString("id"))).put("member",job.getString("member")).put("question",job.opt("question"))
                if (job.getString("status") == "waiting") {
                    label(job.getString("prompt"))
                    val choices = job.getJSONArray("choices")
                    for (i in 0 until choices.length()) { val answer = choices.getString(i); button(answer) { send(JSONObject().put("operation","answer").put("route",route).put("answer",answer)) } }
                }
                if (job.getString("status") in listOf("waiting","ready","running")) button("Cancel ${job.getString("trigger")}") { send(JSONObject().put("operation","cancel").put("route",route)) }
                if (job.optJSONObject("result") != null) label(job.optJSONObject("result")?.optString("stdout").orEmpty())
                if (job.has("error")) label(job.getString("error"))
            }
            button("Refresh automations") { refresh() }
            button("Retry last command") { send(JSONObject(local.getString("last-$crew", null) ?: throw IllegalStateException("No saved command"))) }
            status = label("Refresh to check the PC. A repeated Run uses its original event identity.")
        }
        // Drawing the empty state first creates `status` before the show listener calls `refresh`.
        draw(JSONObject())
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false; refresh() }
        dialog.show()
    }
}
