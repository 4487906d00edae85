package com.brarerio.claudereader

// One row in the conversation drawer.
class DrawerRow(
    val key: String,
    val title: String,
    val subtitle: String = "",
    val icon: Int = 0,
    val letter: Boolean = false,
    val isNew: Boolean = false,
    val pinned: Boolean = false,
    val current: Boolean = false,
    val accent: Boolean = false,
    val holdable: Boolean = false,
    val sol: Boolean = false,
    val unread: Int = 0,
    val asks: Boolean = false
)
