/*
 * Describes one auto-reply: its message, on/off and system-default flags, and optional matching
 * conditions.
 */
package com.telnotro.app.model

/**
 * Only description and amountCondition may be null.
 */
data class AutoReplyAction(
  val id: String,
  val name: String,
  val message: String,
  val enabled: Boolean,
  val isSystemDefault: Boolean,
  val description: String? = null,
  val triggerConditions: List<String> = emptyList(),
  val amountCondition: String? = null,
)
