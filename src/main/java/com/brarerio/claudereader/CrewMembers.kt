/*
 * Fetches the PC's state on a background thread, syncs it through CrewConfig, then on the UI
 * thread chains a crew picker, a member picker and an edit form built from label-and-widget pairs.
 * The form's spinners are backed by index-aligned lists (ais, models, voices) that Save reads by
 * selected position, so every adapter is rebuilt from its list whenever the list changes. Save
 * wraps a patch of every field in a "crew-member" control command carrying the crew id, member id
 * and session, and sends it through Relay off the UI thread. A TextToSpeech probe fills in the
 * voice list and is shut down when the form closes.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.app.AlertDialog
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

// Lets the user pick a crew and edit one of its members in a form,
// then sends the changes to the PC.
object CrewMembers {

    /**
     * Starts its own thread, so it may be called from the UI thread. All widget work happens in
     * runOnUiThread.
     */
    fun show(activity: Activity, prefs: Prefs) {
        Thread {
            // Background threads catch Exception, never Throwable.
            val reply = try {
                // The second element of the state() pair is the reply JSON. Any exception becomes
                // null, which is reported as the PC being unreachable.
                Relay(prefs.url, prefs.key).state().second
            } catch (_: Exception) {
                null
            }
            activity.runOnUiThread {
                // The activity may have closed during the network call, so no toast or dialog is
                // shown on it.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                if (reply == null) {
                    Toast.makeText(activity, "Could not reach the PC. Try again when connected.", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                // Sync has to run before all(), so the crew list reflects this reply rather than
                // older saved data.
                CrewConfig.sync(prefs, reply)
                val crews = CrewConfig.all(prefs)
                if (crews.isEmpty()) {
                    // optString yields an empty string when crewError is absent, which falls back
                    // to the generic message.
                    val error = reply.optString("crewError").ifEmpty { "The PC needs the crews update first." }
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                val labels = crews.map { crew ->
                    val recipeName = crew.getJSONObject("recipe").getString("name")
                    // This is null when source is missing or its name is empty. For example,
                    // recipe "Build" with source "Team" gives the label "Build (Team)".
                    val origin = crew.optJSONObject("source")?.optString("name")?.ifEmpty { null }

                    if (origin == null) recipeName else "$recipeName ($origin)"
                }
                AlertDialog.Builder(activity)
                    .setTitle("Choose a crew")
                    .setItems(labels.toTypedArray()) { _, which ->
                        val crew = crews[which]
                        // The which index is valid for crews because labels were mapped from crews
                        // in the same order.
                        val members = CrewConfig.members(crew)
                        val memberLabels = members.map { it.getString("name") }
                        AlertDialog.Builder(activity)
                            .setTitle("Crew members")
                            .setItems(memberLabels.toTypedArray()) { _, index ->
                                edit(activity, prefs, crew, members[index])
                            }
                            .setNegativeButton("Close", null)
                            .show()
                    }
                    .setNegativeButton("Close", null)
                    .show()
            }
        }.start()
    }

    private fun edit(activity: Activity, prefs: Prefs, crew: JSONObject, member: JSONObject) {
        val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 12, 24, 12) }
        val name = field(box, activity, "Name", member.getString("name"))
        // The alias array is joined one per line. Save splits, trims and drops blank lines, so
        // ["a","b"] shows as "a\nb" and returns as ["a","b"].
        val aliases = field(box, activity, "Speech aliases (one per line)", member.getJSONArray("aliases").let { arr -> (0 until arr.length()).joinToString("\n") { arr.getString(it) } }, multi = true)
        val role = field(box, activity, "Role", member.getString("role"))
        // The member's own AI stays in the list even when it is not one
        // of the plain AIs.
        val ais = listOf("claude-code", "codex", member.getString("ai")).distinct()
        // The spinner is disabled, so it keeps the member's AI. The listener below still fires
        // once for the initial selection.
        val ai = choice(box, activity, "AI (add a fresh member to change AI)", ais, member.getString("ai"))
        ai.isEnabled = false
        // An empty entry means no model override and is shown as "Use AI settings" by choice().
        // The member's own model stays in the list even when it is not one of the plain ones.
        fun modelsFor(aiName: String) = ((if (aiName == "claude-code") listOf("", "opus", "sonnet", "haiku") else listOf("")) + member.optString("model")).distinct()
        var models = modelsFor(member.getString("ai"))
        val model = choice(box, activity, "Model", models, member.optString("model"))
        ai.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val next = modelsFor(ais[position])
                // Returning early avoids replacing the adapter, which would reset the model
                // selection to position 0. The initial selection callback stops here.
                if (next == models) return
                models = next
                model.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, models.map { it.ifEmpty { "Use AI settings" } })
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Starts with the saved voice; the engine's installed voices are
        // added once it is ready.
        val voices = mutableListOf("")
        // The list is [""] or ["", saved], so a saved voice stays selectable before the engine
        // reports its voices.
        member.optString("voice").let { if (it.isNotEmpty()) voices.add(it) }
        val voice = choice(box, activity, "Spoken voice", voices, member.optString("voice"))
        // lateinit lets the init callback refer to the instance that is still being constructed.
        lateinit var probe: TextToSpeech
        probe = TextToSpeech(activity) { status ->
            if (status != TextToSpeech.SUCCESS) return@TextToSpeech
            activity.runOnUiThread {
                // The current pick is captured by name before the adapter is replaced, because
                // replacing it resets the position.
                val current = voice.selectedItemPosition.let { if (it in voices.indices) voices[it] else "" }
                val installed = (probe.voices ?: emptySet()).map { it.name }
                // Installed voices not already listed are appended in sorted order. A saved voice
                // keeps index 1 even if it is not installed.
                installed.sorted().filterNot { it in voices }.forEach { voices.add(it) }
                voice.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, voices.map { it.ifEmpty { "Use device voice" } })
                // A name that is not found gives -1, which is clamped to the empty "Use device
                // voice" entry.
                voice.setSelection(voices.indexOf(current).coerceAtLeast(0))
            }
        }
        val style = field(box, activity, "Communication style", member.getString("style"), multi = true)
        val color = field(box, activity, "Message color", member.getString("color"))
        val chatTab = CheckBox(activity).apply {
            text = "Own chat tab"
            // Members whose AI starts with "component:" cannot toggle this checkbox, but Save
            // still sends its saved value.
            isEnabled = !member.getString("ai").startsWith("component:")
            isChecked = member.getBoolean("solo")
        }
        box.addView(chatTab)
        val groupChat = CheckBox(activity).apply {
            text = "Group chat"
            isChecked = member.getBoolean("group")
        }
        box.addView(groupChat)
        box.addView(TextView(activity).apply { text = "Renaming keeps chats and permissions. A linked session keeps its AI." })
        val status = TextView(activity)
        box.addView(status)
        // Save gets a null listener here and a real one in the show listener. This way a click
        // does not dismiss the dialog, and the status line stays visible.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Edit crewmate")
            .setView(ScrollView(activity).apply { addView(box) })
            .setPositiveButton("Save", null)
            .setNegativeButton("Close", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val patch = JSONObject()
                    .put("name", name.text.toString())
                    .put("role", role.text.toString())
                    .put("aliases", JSONArray(aliases.text.toString().lines().map { it.trim() }.filter { it.isNotEmpty() }))
                    .put("ai", ais[ai.selectedItemPosition])
                    .put("model", models[model.selectedItemPosition])
                    .put("voice", voices.getOrNull(voice.selectedItemPosition) ?: "")
                    .put("style", style.text.toString())
                    .put("color", color.text.toString())
                    .put("solo", chatTab.isChecked)
                    .put("group", groupChat.isChecked)
                val command = JSONObject()
                    .put("cmd", "crew-member").put("crew", crew.getString("id")).put("member", member.getString("id"))
                    .put("patch", patch).put("session", prefs.session)
                // Save is disabled while a send is in flight, so repeated taps do not queue
                // duplicate commands.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                Thread {
                    val message = try {
                        // The command goes out on the "control" channel, using prefs.replyKey
                        // alongside the relay key.
                        Relay(prefs.url, prefs.key).reply("control", command.toString(), prefs.replyKey)
                        "Sent to the PC. Reopen Crew members to check the saved settings."
                    } catch (error: Exception) {
                        "Not sent: ${error.message}"
                    }
                    // The outcome is shown on the UI thread, and Save is re-enabled whether the
                    // send succeeded or failed.
                    activity.runOnUiThread { status.text = message; dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true }
                }.start()
            }
        }
        // The speech engine is released on every dismissal, including Close and back.
        dialog.setOnDismissListener { probe.shutdown() }
        dialog.show()
    }

    /**
     * Adds a label above an EditText. Setting multi allows line breaks, as aliases and style need.
     */
    private fun field(box: LinearLayout, activity: Activity, label: String, value: String, multi: Boolean = false): EditText {
        box.addView(TextView(activity).apply { text = label })
        return EditText(activity).apply {
            setText(value)
            setSingleLine(!multi)
            box.addView(this)
        }
    }

    private fun choice(box: LinearLayout, activity: Activity, label: String, values: List<String>, current: String): Spinner {
        box.addView(TextView(activity).apply { text = label })
        return Spinner(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, values.map { it.ifEmpty { "Use AI settings" } })
            // A value missing from the list falls back to index 0, the empty entry.
            setSelection(values.indexOf(current).coerceAtLeast(0))
            box.addView(this)
        }
    }
}
