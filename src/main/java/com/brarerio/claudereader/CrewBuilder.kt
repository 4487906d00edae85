/*
 * Builds a modal crew-builder dialog that sends crew-editing requests to the PC and shows the
 * results it returns. The draft, catalog, starters and pending request id are kept in the
 * "crew-builder" SharedPreferences, so they survive closing the dialog. Every action goes through
 * send, which allows only one outstanding request at a time. refresh then polls the relay state
 * for the matching reply, stores what the reply carries and calls draw. draw rebuilds the whole
 * view and must run before the first click, because it creates the status label that every handler
 * writes to.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object CrewBuilder {
    fun open(activity: Activity, prefs: Prefs) {
        // Everything below reads and writes this store with commit(), so the state on disk is
        // updated before the call returns.
        val local = activity.getSharedPreferences("crew-builder", Context.MODE_PRIVATE)
        // If the stored draft cannot be parsed, it is treated as absent instead of failing the
        // dialog.
        var draft = local.getString("draft", null)?.let {
            try { JSONObject(it) } catch (_: Exception) { null }
        }
        var catalog = JSONArray(local.getString("catalog", "[]"))
        var starters = JSONArray(local.getString("starters", "[]"))
        // Holds the UUID of the request that is waiting for a reply; an empty string means none is
        // outstanding.
        var pending = local.getString("pending", "").orEmpty()
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 12, 24, 12)
        }
        val scroll = ScrollView(activity).apply { addView(layout) }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Crew builder")
            .setView(scroll)
            .setNegativeButton("Close", null)
            .create()
        // Reassigned on every draw to the newly created label, so handlers always write to the
        // visible status line.
        lateinit var status: TextView
        // Declared ahead of time because refresh calls draw, and the lambda is only assigned
        // further down.
        lateinit var draw: () -> Unit
        fun label(text: String): TextView = TextView(activity).apply {
            this.text = text
            setPadding(0, 8, 0, 8)
            layout.addView(this)
        }
        // Any exception thrown by an action, such as the "Start a crew first" checks, is caught
        // here and shown as status text instead of crashing.
        fun button(text: String, action: () -> Unit): Button = Button(activity).apply {
            this.text = text
            isAllCaps = false
            layout.addView(this)
            setOnClickListener {
                try {
                    action()
                } catch (e: Exception) {
                    status.text = e.message
                }
            }
        }
        // A null array gives an empty list; an element that is not an object makes getJSONObject
        // throw.
        fun rows(a: JSONArray?): List<JSONObject> =
            if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }
        // Refuses to send while another request is pending or while no reply key is set, so a
        // reply can always be matched to the one request it answers.
        fun send(body: JSONObject) {
            if (pending.isNotEmpty()) { status.text = "Refresh the pending change first"; return }
            if (prefs.replyKey.isEmpty()) { status.text = "Add the reply key in Settings first"; return }
            // Only the body is measured, not the wrapping command, and it is measured in UTF-8
            // bytes. For example, a 600,000-byte body is over 524288 (512 × 1024) and is rejected.
            val size = body.toString().toByteArray(Charsets.UTF_8).size
            // 512 KiB request limit
            if (size > 524288) {
                status.text = "Builder request is too large. Use the PC package manager."
                return
            }
            // The new id is committed before the network call. If the app dies or delivery fails,
            // the pending flag still blocks resending until refresh finds the outcome.
            pending = UUID.randomUUID().toString()
            local.edit().putString("pending", pending).commit()
            val command = JSONObject()
                .put("cmd", "crew-builder")
                .put("command", JSONObject().put("request", pending).put("body", body))
            status.text = "Sending..."
            Thread {
                try {
                    Relay(prefs.url, prefs.key).reply("control", command.toString(), prefs.replyKey)
                    activity.runOnUiThread { status.text = "Sent. Tap Refresh result when the PC has processed it." }
                } catch (e: Exception) {
                    // pending is deliberately left set: the request may have arrived, so the user
                    // must refresh rather than send again.
                    activity.runOnUiThread { status.text = "Delivery uncertain: ${e.message}. Refresh before trying again." }
                }
            }.start()
        }
        // With target null, this builds an "add" form from the block's settings. With a member as
        // target, it prefills an "edit" form from that member's current values.
        fun add(block: JSONObject, target: JSONObject? = null) {
            val card = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 12, 24, 12) }
            val inputs = linkedMapOf<String, EditText>()
            rows(block.optJSONArray("settings")).forEach { field ->
                card.addView(TextView(activity).apply { text = field.getString("label") + if (field.optBoolean("required")) " (required)" else "" })
                val e = EditText(activity).apply {
                    contentDescription = field.getString("label")
                    if (field.getString("type") == "multiline") minLines = 3
                    // Limits each field to the length the block declares, or 16000 characters when
                    // none is given.
                    filters = arrayOf(InputFilter.LengthFilter(field.optInt("maxLength", 16000)))
                    setText(field.optString("default"))
                    if (target != null) {
                        // The instructions value is not stored on the member. It is read from the
                        // draft file whose path equals the member's instructions entry, and first
                        // throws if no file matches.
                        val current = if (field.getString("id") == "instructions")
                            rows(draft?.optJSONArray("files")).first { it.getString("path") == target.getString("instructions") }.getString("text")
                        else target.optString(field.getString("id"))
                        setText(current)
                    }
                }
                // The map preserves field order, so values are later collected in the same order
                // as the settings.
                inputs[field.getString("id")] = e
                card.addView(e)
            }
            val popup = AlertDialog.Builder(activity).setTitle(block.getString("name")).setView(ScrollView(activity).apply { addView(card) })
                .setPositiveButton("Add component", null).setNegativeButton("Cancel", null).create()
            popup.setOnShowListener {
                popup.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
                popup.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
                // The click listener is installed after the dialog is shown, which replaces the
                // default behaviour. A validation failure therefore keeps the form open with a
                // toast instead of closing it.
                popup.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    try {
                        val values = JSONObject()
                        rows(block.optJSONArray("settings")).forEach { field ->
                            val value = inputs.getValue(field.getString("id")).text.toString()
                            // A required field that is empty or whitespace only stops the whole
                            // submission with that field's label in the message.
                            if (field.optBoolean("required") && value.isBlank()) throw IllegalArgumentException("Missing ${field.getString("label")}")
                            values.put(field.getString("id"), value)
                        }
                        send(JSONObject()
                            .put("operation", if (target == null) "add" else "edit")
                            .put("document", draft ?: throw IllegalStateException("Start a crew first"))
                            .put("block", block.getString("id")).put("values", values)
                            .also { if (target != null) it.put("target", target.getString("id")) })
                        // The dialog closes even when send declines to send for a pending request
                        // or a missing key; the reason then appears in the status line.
                        popup.dismiss()
                    } catch (e: Exception) {
                        Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            popup.show()
        }
        fun refresh() {
            status.text = "Refreshing..."
            Thread {
                try {
                    // The second item of the relay state is the PC's state object; null means the
                    // PC cannot be reached.
                    val state = Relay(prefs.url, prefs.key).state().second ?: throw IllegalStateException("PC is unavailable")
                    val response = rows(state.optJSONArray("builderReplies")).firstOrNull { it.optString("request") == pending }
                    activity.runOnUiThread {
                        // A result that arrives after the dialog was closed is dropped; pending
                        // stays stored, so the next open can still fetch it.
                        if (!dialog.isShowing) return@runOnUiThread
                        CrewConfig.sync(prefs, state)
                        if (response == null) { status.text = "No result yet. Wait for the PC, then refresh."; return@runOnUiThread }
                        // A reply flagged pending means the PC started but did not finish. The id
                        // is kept so that Save cannot be resent on top of a partly applied change.
                        if (response.optBoolean("pending")) {
                            status.text = "The PC did not finish this request. Do not resend Save. Check the crew list."
                            return@runOnUiThread
                        }
                        // From here on the request has a final answer, error or result, so the
                        // single-request gate is opened again.
                        pending = ""
                        local.edit().remove("pending").commit()
                        if (response.has("error")) { status.text = response.getString("error"); return@runOnUiThread }
                        val result = response.getJSONObject("result")
                        // Each part of the result is optional; only the parts that are present
                        // replace the in-memory and stored copies.
                        result.optJSONArray("catalog")?.let { catalog = it; local.edit().putString("catalog", it.toString()).commit() }
                        result.optJSONArray("starters")?.let { starters = it; local.edit().putString("starters", it.toString()).commit() }
                        result.optJSONObject("document")?.let { draft = it; local.edit().putString("draft", it.toString()).commit() }
                        draw()
                        // An error inside the result takes priority over its message; with neither
                        // present, the text falls back to "Draft ready".
                        status.text = result.optString("error").ifEmpty { result.optString("message", "Draft ready") }
                    }
                } catch (e: Exception) {
                    activity.runOnUiThread { status.text = "Could not refresh: ${e.message}" }
                }
            }.start()
        }
        draw = {
            layout.removeAllViews()
            label("Changes create a separate crew. Chats, private setup and permissions stay with the original. Saved packages need fresh setup and access approval. Imported crews cannot use unrestricted AI programs.")
            button("Start empty") { send(JSONObject().put("operation", "start").put("template", "empty").put("name", "My crew")) }
            button("Start from Default Crew") { send(JSONObject().put("operation", "start").put("template", "default")) }
            button("Clone selected crew") {
                // With no selected crew, the clone is taken from "default".
                val source = CrewConfig.selected(prefs)?.getString("id") ?: "default"
                send(JSONObject().put("operation", "start").put("source", source))
            }
            button("Load component descriptions") { send(JSONObject().put("operation", "catalog")) }
            rows(starters).forEach { item ->
                button("Start ${item.getString("name")}") {
                    // Starter templates are addressed as "starter:" followed by the id, using the
                    // list stored by an earlier catalog or start result.
                    send(JSONObject().put("operation", "start").put("template", "starter:${item.getString("id")}").put("name", item.getString("name")))
                }
            }
            label("Portable ready-made crews need an installed local model and explicit access approval. They cannot use the unrestricted Claude or GPT programs.")
            button("Add component") {
                // The catalog is empty until a start or "Load component descriptions" result has
                // filled it.
                val items = rows(catalog)
                if (items.isEmpty()) throw IllegalStateException("Start a draft or load descriptions first")
                AlertDialog.Builder(activity).setTitle("Components")
                    .setItems(items.map { it.getString("name") }.toTypedArray()) { _, i -> add(items[i]) }.show()
            }
            draft?.let { p ->
                label("Draft: ${p.getJSONObject("recipe").getString("name")}")
                rows(p.getJSONObject("recipe").getJSONArray("members")).forEach { member ->
                    if (member.getString("ai").startsWith("component:")) {
                        label("${member.getString("name")}: use the advanced package editor to change this member.")
                    } else {
                        button("Edit ${member.getString("name")}") {
                            // Maps the member's ai to a catalog block: "codex" uses the "gpt"
                            // block and anything else uses "claude". first throws if the catalog
                            // lacks that block.
                            val id = if (member.getString("ai") == "codex") "gpt" else "claude"
                            add(rows(catalog).first { it.getString("id") == id }, member)
                        }
                    }
                }
                label("Crew name")
                val name = EditText(activity).apply {
                    contentDescription = "Crew name"; setText(p.getJSONObject("recipe").getString("name")); layout.addView(this)
                    addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                        // p is the same object as draft, so each keystroke renames the in-memory
                        // draft at once and commits it. The edit is therefore included in the next
                        // Save or copy without a round trip.
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { p.getJSONObject("recipe").put("name", s.toString()); local.edit().putString("draft", p.toString()).commit() }
                        override fun afterTextChanged(s: Editable?) = Unit
                    })
                }
                button("Advanced package editor") {
                    val raw = EditText(activity).apply {
                        // Shows the draft pretty-printed with an indent of two spaces.
                        contentDescription = "Advanced package JSON"; minLines = 6; maxLines = 12; setText(p.toString(2))
                    }
                    val editor = AlertDialog.Builder(activity).setTitle("Advanced package editor")
                        .setView(ScrollView(activity).apply { addView(raw) })
                        .setPositiveButton("Apply advanced edits", null).setNegativeButton("Cancel", null).create()
                    editor.setOnShowListener {
                        editor.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
                        editor.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
                        editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                            // The edited text is sent as a plain string, not parsed here. The PC's
                            // "check" operation decides whether it is a valid package and returns
                            // the new document.
                            send(JSONObject().put("operation", "check").put("document", raw.text.toString()))
                            editor.dismiss()
                        }
                    }
                    editor.show()
                }
                // Sends the current in-memory draft, including any local name edits.
                button("Save as new crew") { send(JSONObject().put("operation", "save").put("document", p)) }
            }
            button("Add offline component package") {
                // The draft is checked before opening the popup, and again when Add is pressed,
                // because a refresh could change draft in between.
                if (draft == null) throw IllegalStateException("Start a crew first")
                val input = EditText(activity).apply { contentDescription = "Component package JSON"; minLines = 6 }
                val popup = AlertDialog.Builder(activity).setTitle("Add offline components").setView(input)
                    .setPositiveButton("Add", null).setNegativeButton("Cancel", null).create()
                popup.setOnShowListener {
                    popup.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
                    popup.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
                    popup.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        // The component package goes in as raw text alongside the current draft
                        // for the PC to merge.
                        send(JSONObject().put("operation", "merge").put("document", draft ?: throw IllegalStateException("Start a crew first")).put("componentPackage", input.text.toString()))
                        popup.dismiss()
                    }
                }
                popup.show()
            }
            button("Import package text") {
                val input = EditText(activity).apply { contentDescription = "Package JSON"; minLines = 6 }
                val popup = AlertDialog.Builder(activity).setTitle("Import package text").setView(input)
                    .setPositiveButton("Import", null).setNegativeButton("Cancel", null).create()
                popup.setOnShowListener {
                    popup.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
                    popup.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
                    popup.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        // Uses the same "check" path as the advanced editor, so any pasted package
                        // replaces the draft only through a PC reply.
                        send(JSONObject().put("operation", "check").put("document", input.text.toString()))
                        popup.dismiss()
                    }
                }
                popup.show()
            }
            button("Copy package text") {
                val p = draft ?: throw IllegalStateException("Start a crew first")
                val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the draft pretty-printed, exactly as held, with personal instructions
                // included.
                cm.setPrimaryClip(ClipData.newPlainText("PocketCrew package", p.toString(2)))
                status.text = "Shared recipe copied. Review personal instructions before sharing."
            }
            button("Refresh result") { refresh() }
            status = label(if (pending.isEmpty()) "Start or reopen a draft. Save requires all settings." else "A request is pending. Tap Refresh result.")
        }
        // Must run before the dialog is shown so that status is initialised before any handler can
        // use it.
        draw()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
        }
        dialog.show()
    }
}
