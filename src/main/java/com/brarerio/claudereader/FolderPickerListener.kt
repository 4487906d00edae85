/*
 * Shows or hides a text box and sets its hint, depending on where the chosen spinner position
 * falls against the folder count.
 */
package com.brarerio.claudereader

import android.view.View
import android.widget.AdapterView
import android.widget.EditText

/** Show the manual-name box only for the entries after the listed folders; hide it on a listed folder. */
class FolderPickerListener(private val typed: EditText, private val folders: List<String>) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        typed.visibility = if (pos >= folders.size) View.VISIBLE else View.GONE
        // With 3 folders, position 3 asks for a new folder's name; position 4 or later asks for a
        // name or path.
        typed.hint = if (pos == folders.size) "Name for the new folder" else "Folder name or full path on the PC"
    }
    override fun onNothingSelected(p: AdapterView<*>?) {}
}
