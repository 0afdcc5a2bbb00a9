/*
 * Draws the body of one automatic switching rule card: its name with an ON/OFF badge, the names of
 * variants A and B, their daily time windows, the current state taken from a
 * SwitchEngine.RuleStatus, and Edit, Turn on/off and Delete buttons. The status is worked out
 * elsewhere and only read here. The toggle and delete actions get the shared MutableState holders
 * for the message, offers, rule list and loading flag, so they can update the screen after their
 * work. Edit only hands the rule to onGoForm.
 */
package com.telnotro.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnotro.app.execution.SwitchEngine
import com.telnotro.app.model.AutomaticSwitchingRule
import com.telnotro.app.network.OfferDto
import kotlinx.coroutines.CoroutineScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * scope, sessionToken and context are not used for drawing; they are only passed on to the toggle
 * and delete actions.
 */
@Composable
internal fun ColumnScope.AutomaticSwitchingRuleCardContent(
  status: SwitchEngine.RuleStatus,
  rule: AutomaticSwitchingRule,
  onGoForm: (AutomaticSwitchingRule) -> Unit,
  scope: CoroutineScope,
  sessionToken: String,
  context: Context,
  statusMessage: MutableState<String>,
  availableOffers: MutableState<List<OfferDto>>,
  rulesList: MutableState<List<AutomaticSwitchingRule>>,
  loading: MutableState<Boolean>
) {
  Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
      Text(rule.ruleName, color = Green, style = MaterialTheme.typography.titleMedium)
      Surface(shape = MaterialTheme.shapes.extraSmall, color = if (rule.active) Palette.softGreen else Palette.softRed) {
        Text(if (rule.active) "ON" else "OFF", modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
      }
    }
    Spacer(modifier = Modifier.height(4.dp))
    // Bold marks the variant named by status.variant, so during "GAP" or a null variant neither
    // line is bold.
    Text("Variant A: " + status.aName, fontWeight = if (status.variant == "A") FontWeight.Bold else FontWeight.Normal, style = MaterialTheme.typography.bodyMedium)
    // A blank bName means the rule has only variant A, and the same test hides B's window on the
    // next two lines.
    if (!status.bName.isBlank()) Text("Variant B: " + status.bName, fontWeight = if (status.variant == "B") FontWeight.Bold else FontWeight.Normal, style = MaterialTheme.typography.bodyMedium)
    // windowB is worked out only when B exists; if the call gives null, the B range text below is
    // left empty.
    val windowB = if (status.bName.isBlank()) null else SwitchEngine.windowB(rule)
    // For example, start 08:00, end 12:00 and no B gives "Variant A runs 08:00 to 12:00 every
    // day". With B, its window pair goes through fmtMin.
    Text((if (status.bName.isBlank()) "Variant A runs " + rule.startTime + " to " + rule.endTime + " every day" else "Variant A " + rule.startTime + " to " + rule.endTime + ", Variant B " + (if (windowB == null) "" else fmtMin(windowB.first) + " to " + fmtMin(windowB.second)) + ", every day"), color = Palette.sub, style = MaterialTheme.typography.bodySmall)
    Spacer(modifier = Modifier.height(6.dp))
    // Current state of the rule: switched off, invalid times, between variants, or running a variant
    if (!rule.active) {
      Text("Switching is off. Offers use their normal settings.", color = Palette.sub, style = MaterialTheme.typography.bodySmall)
    } else if (status.variant == null) {
      Text("Check the start and end times.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    } else if (status.variant == "GAP") {
      Text("Between variants: no offer is running right now.", color = Palette.sub, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
      val nextAt = status.nextAt
      if (nextAt != null) {
        // The formatter is pinned to SwitchEngine.NAIROBI, so the next switch shows in the
        // engine's zone, not the device's. nextAt is read as epoch milliseconds through Date.
        val fmt = SimpleDateFormat("EEE d MMM, HH:mm", Locale.getDefault()).apply {
          this.timeZone = SwitchEngine.NAIROBI
        }
        // In a gap, a nextVariant of "off" adds no suffix, so only the time is shown.
        Text("Next switch: " + fmt.format(Date(nextAt)) + (if (status.nextVariant != "off") " (to Variant " + status.nextVariant + ")" else ""), color = Palette.sub, style = MaterialTheme.typography.bodySmall)
      }
    } else {
      // Any variant other than "A" shows bName.
      Text("Currently running Variant " + status.variant + ": " + (if (status.variant == "A") status.aName else status.bName), color = Green, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
      val nextAt = status.nextAt
      if (nextAt != null) {
        val fmt = SimpleDateFormat("EEE d MMM, HH:mm", Locale.getDefault()).apply {
          this.timeZone = SwitchEngine.NAIROBI
        }
        // Here "off" means the current run ends with nothing after it, so only that case says the
        // running variant stops.
        Text("Next switch: " + fmt.format(Date(nextAt)) + (if (status.nextVariant == "off") " (Variant " + status.variant + " stops)" else " (to Variant " + status.nextVariant + ")"), color = Palette.sub, style = MaterialTheme.typography.bodySmall)
      }
    }
    Spacer(modifier = Modifier.height(8.dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
      TextButton(onClick = { onGoForm(rule) }) {
        Text("Edit")
      }
      // The label follows rule.active as passed in. The screen only changes once the caller
      // supplies an updated rule.
      TextButton(onClick = { toggleRuleActive(scope, sessionToken, context, rule, statusMessage, availableOffers, rulesList, loading) }) {
        Text(if (rule.active) "Turn off" else "Turn on")
      }
      // DeleteAutomaticRuleAction is called while the card is drawn, and what it returns becomes
      // the click handler. The toggle call, by contrast, runs only inside its click lambda.
      TextButton(onClick = DeleteAutomaticRuleAction(scope, sessionToken, context, rule, statusMessage, availableOffers, rulesList, loading)) {
        Text("Delete")
      }
    }
  }
}
