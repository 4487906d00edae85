/*
 * Opens a link here or in the browser, as chosen in the dialog that asks.
 */
package com.brarerio.claudereader

import android.net.Uri

internal class LinkChoiceListener(
    private val activity: MainActivity,
    private val uri: Uri,
    private val title: String,
    private val label: String,
    private val message: String
) : android.content.DialogInterface.OnClickListener {
    override fun onClick(dialog: android.content.DialogInterface, which: Int) {
        MainActivity.openLinkAsChosen(activity, uri, title, label, message, dialog, which)
    }
}
