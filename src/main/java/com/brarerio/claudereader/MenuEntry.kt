/*
 * One row of a menu or action sheet: a label with an icon, an optional second line, a red
 * (destructive) look, and a tick state for rows that toggle.
 */
package com.brarerio.claudereader

class MenuEntry(
    val label: String,
    val icon: Int,
    val sub: String = "",
    val danger: Boolean = false,
    val checked: Boolean? = null,
    val onClick: () -> Unit,
)
