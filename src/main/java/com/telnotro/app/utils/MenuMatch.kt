package com.telnotro.app.utils

/** Result of looking up a recipe's saved option inside the carrier's live screen. */
sealed class MenuMatch {
    /** The live screen shows the wanted option. */
    data class Found(val option: UssdMenuOption) : MenuMatch()
    /** More than one shown option matches the wanted name. */
    data class Ambiguous(val options: List<UssdMenuOption>) : MenuMatch()
    /** The wanted option is not on this live screen. */
    object NotShown : MenuMatch()
}
