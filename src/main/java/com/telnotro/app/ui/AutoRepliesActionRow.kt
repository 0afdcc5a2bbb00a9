/*
 * Draws one auto-reply action as a row: the name, a message preview and any triggers sit in a
 * column on the left, and an enabled switch sits on the right. Changes to the switch go through an
 * AutoRepliesToggle built from the same action, store and shared list, so the row keeps no state
 * of its own and only reads what it is given. Content must be called inside a ColumnScope.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.AutoReplyAction

internal class AutoRepliesActionRow(
    private val action: AutoReplyAction,
    private val localStore: LocalStore,
    private val actionsList: MutableState<List<AutoReplyAction>>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the text column all the width left after the spacer and
                    // switch, so a long name wraps or clips instead of pushing the switch off the
                    // row.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = action.name,
                            color = Green,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Spacer(Modifier.height(2.dp))
                        // The message preview is cut to two lines with an ellipsis, so each row
                        // stays short whatever the message length.
                        Text(
                            text = action.message,
                            color = Palette.sub,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The trigger line and its spacer appear only when there is at least one
                        // condition; for conditions [a, b] the label reads "Triggers: a, b".
                        if (action.triggerConditions.isNotEmpty()) {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                text = "Triggers: ${action.triggerConditions.joinToString(", ")}",
                                color = Green,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    // The toggle callback is rebuilt only when the action or store changes, so
                    // recompositions reuse the same instance.
                    val onToggle = remember(action, localStore) { AutoRepliesToggle(action, localStore, actionsList) }
                    // checked is read from action.enabled rather than from local state, so the
                    // switch shows the enabled value of the action this row was last given.
                    Switch(
                        checked = action.enabled,
                        onCheckedChange = onToggle,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Green,
                            checkedTrackColor = Palette.softGreen,
                        ),
                    )
                }
    }
}
