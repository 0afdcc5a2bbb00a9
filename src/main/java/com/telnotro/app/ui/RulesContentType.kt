/*
 * Adapts a per-rule content-type lambda to the index form lazy lists take, so index 2 yields
 * contentType(items[2]).
 */
package com.telnotro.app.ui

import com.telnotro.app.model.AutomaticSwitchingRule

class RulesContentType(
    private val contentType: (AutomaticSwitchingRule) -> Any?,
    private val items: List<AutomaticSwitchingRule>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
