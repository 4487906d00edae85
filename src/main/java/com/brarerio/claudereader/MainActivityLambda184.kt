/*
 * Dialog click listener that forwards the captured URI and three strings, together with the
 * clicked dialog and button code, to MainActivity.lambda184.
 */
package com.brarerio.claudereader

import android.net.Uri

internal class MainActivityLambda184(
    private val activity: MainActivity,
    private val uri: Uri,
    private val title: String,
    private val label: String,
    private val message: String
) : android.content.DialogInterface.OnClickListener {
    override fun onClick(dialog: android.content.DialogInterface, which: Int) {
        MainActivity.lambda184(activity, uri, title, label, message, dialog, which)
    }
}
