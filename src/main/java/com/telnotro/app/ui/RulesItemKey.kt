/*
 * Turns a per-rule key lambda into an index lookup; an index outside items throws.
 */
package com.telnotro.app.ui

import com.telnotro.app.model.AutomaticSwitchingRule

class RulesItemKey(
    private val key: (AutomaticSwitchingRule) -> Any?,
    private val items: List<AutomaticSwitchingRule>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
