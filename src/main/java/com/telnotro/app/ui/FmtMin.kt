package com.telnotro.app.ui

/** Minutes of the day as "HH:mm" (1290 → "21:30"); the inverse of SwitchEngine.minutes. */
internal fun fmtMin(minutes: Int): String = "%02d:%02d".format(minutes / 60, minutes % 60)
