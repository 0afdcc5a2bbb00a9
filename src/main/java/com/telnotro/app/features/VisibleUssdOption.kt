package com.telnotro.app.features

/**
 * One option as the confirm prompt should render it: its label, and whether it
 * can be picked.
 */
data class VisibleUssdOption(val label: String, val selectable: Boolean)
