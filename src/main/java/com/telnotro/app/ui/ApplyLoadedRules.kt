/*
 * Stores the fetched rules into rulesList, then sets loading to false to mark the load finished.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState

import com.telnotro.app.model.AutomaticSwitchingRule

fun applyLoadedRules(
    res: List<AutomaticSwitchingRule>,
    rulesList: MutableState<List<AutomaticSwitchingRule>>,
    loading: MutableState<Boolean>
) {
    rulesList.value = res
    loading.value = false
}
