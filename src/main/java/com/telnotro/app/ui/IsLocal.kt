package com.telnotro.app.ui

import com.telnotro.app.data.LocalAutoTopup

/** Whether the session [id] is held on this phone ([LocalAutoTopup]) rather than on the server. */
internal fun isLocal(topups: LocalAutoTopup, id: String): Boolean = topups.sessions().any { it.id == id }
