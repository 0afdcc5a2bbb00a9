/*
 * Turns a JSON config's `flow` array into a list of typed steps, stopping at the first bad step
 * with a message that counts steps from 1. A second pass checks that each goto and each menu
 * if_missing_goto points at an existing step index, which counts from 0.
 */
package com.telnotro.app.execution

import org.json.JSONObject

object UssdFlow {
    /**
     * Parses the `flow` array of [config]. Returns [FlowParse.None] when there is no flow
     * and [FlowParse.Bad] when the flow is structurally invalid.
     */
    fun parse(config: JSONObject?): FlowParse {
        // A null config, or a flow key that is missing or not an array, gives None, not Bad.
        val flow = config?.optJSONArray("flow") ?: return FlowParse.None
        val steps = mutableListOf<FlowStep>()
        for (i in 0 until flow.length()) {
            val o = flow.optJSONObject(i) ?: return FlowParse.Bad("Flow step ${i + 1} is not an object")
            // optString gives an empty string for a missing label, so the checks below treat
            // absent and blank labels alike.
            val label = o.optString("label").trim()
            when (o.optString("type")) {
                "menu" -> {
                    if (label.isEmpty()) return FlowParse.Bad("Flow step ${i + 1} has no label")
                    // Blank aliases are dropped, and a missing aliases array gives an empty list.
                    val aliases = o.optJSONArray("aliases")?.let { arr ->
                        (0 until arr.length()).map { arr.optString(it).trim() }.filter { it.isNotEmpty() }
                    }.orEmpty()
                    // An if_missing_goto that is present but not a number becomes -1, which the
                    // jump check rejects.
                    steps += FlowStep.Menu(
                        label,
                        o.optBoolean("more"),
                        o.optString("fallback_option").takeIf { it.isNotBlank() },
                        o.optBoolean("decline_if_confirm"),
                        if (o.has("if_missing_goto")) o.optInt("if_missing_goto", -1) else null,
                        aliases,
                    )
                }
                "offer" -> {
                    if (label.isEmpty()) return FlowParse.Bad("Flow step ${i + 1} has no label")
                    steps += FlowStep.Offer(label, o.optBoolean("more"))
                }
                "phone" -> steps += FlowStep.Phone
                "key" -> {
                    if (label.isEmpty()) return FlowParse.Bad("Flow step ${i + 1} has no key")
                    steps += FlowStep.Key(label)
                }
                "confirm" -> {
                    // An empty label defaults to "Accept".
                    steps += FlowStep.Confirm(label.ifEmpty { "Accept" }, o.optBoolean("optional"))
                }
                "goto" -> steps += FlowStep.Goto(o.optInt("index", -1))
                "end" -> steps += FlowStep.End
                else -> return FlowParse.Bad("Flow step ${i + 1} has unknown type '${o.optString("type")}'")
            }
        }
        if (steps.isEmpty()) return FlowParse.Bad("Flow has no steps")
        // Jump targets must exist.
        steps.forEachIndexed { i, s ->
            val target = when (s) {
                is FlowStep.Goto -> s.index
                is FlowStep.Menu -> s.ifMissingGoto
                else -> null
            } ?: return@forEachIndexed
            // A goto with no index defaults to -1, so it fails here; indices count from 0, so with
            // 3 steps only 0 to 2 pass.
            if (target !in steps.indices) return FlowParse.Bad("Flow step ${i + 1} jumps to a step that does not exist")
        }
        return FlowParse.Ok(steps)
    }
}
