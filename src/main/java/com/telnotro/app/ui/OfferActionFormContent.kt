/*
 * Renders a scrollable form for adding or editing one chain offer and validates it when Save is
 * pressed. Every form value lives in a MutableState holder passed in by the caller. The fields,
 * category chips and switch write straight into those holders, and onSaveClicked reads the same
 * holders. When followsOffer is true the name, price and code fields are read-only and the switch
 * is disabled, so only the category can change. Save either writes a message into the error
 * holder, which the form then displays, or hands the built offer and the edited original to
 * onSave.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.telnotro.app.network.ChainOffer
import com.telnotro.app.network.OfferDto

/**
 * existing is null when a new entry is being added and holds the entry under edit otherwise. That
 * choice decides whether the picker button appears, which base offer Save starts from, and which
 * chain entry the duplicate check ignores.
 */
internal class OfferActionFormContent(
    private val existing: ChainOffer?,
    private val followsOffer: Boolean,
    private val chain: List<ChainOffer>,
    private val onSave: (ChainOffer, ChainOffer?) -> Unit,
    private val showPicker: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val priceText: MutableState<String>,
    private val code: MutableState<String>,
    private val category: MutableState<String>,
    private val active: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val linked: MutableState<OfferDto?>
) {
    /**
     * Takes the parent ColumnScope because weight is only reachable inside that scope. Passing it
     * in lets the form claim the remaining height and scroll within it instead of growing past the
     * screen.
     */
    @Composable
    fun invoke(page: ColumnScope) {
        Column(
            with(page) { Modifier.fillMaxWidth().weight(1f) }
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The picker is offered only when adding. The button merely sets showPicker to true,
            // and whatever opens the picker reacts to that state.
            if (existing == null) {
                TextButton({ showPicker.value = true }) {
                    Text("Pick from Offers")
                }
            }
            if (followsOffer) {
                Text(
                    "This offer follows the one in your Offers list.",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            OutlinedTextField(
                name.value,
                { name.value = it },
                Modifier.fillMaxWidth(),
                readOnly = followsOffer,
                label = { Text("Offer name") },
                singleLine = true
            )
            // The price change handler keeps only digit characters and then cuts to six of them.
            // For example, pasting "1,2a34567" yields the digits "1234567", which are stored as
            // "123456". Six digits keep the value at or below 999999, so the later toIntOrNull
            // cannot overflow.
            OutlinedTextField(
                priceText.value,
                { newValue ->
                    val digits = StringBuilder()
                    for (ch in newValue) {
                        if (Character.isDigit(ch)) {
                            digits.append(ch)
                        }
                    }
                    priceText.value = digits.toString().take(6)
                },
                Modifier.fillMaxWidth(),
                readOnly = followsOffer,
                label = { Text("Selling price") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            OutlinedTextField(
                code.value,
                { code.value = it },
                Modifier.fillMaxWidth(),
                readOnly = followsOffer,
                label = { Text("USSD code") },
                singleLine = true
            )
            Text(
                "Fallback category",
                color = Color.Gray,
                style = MaterialTheme.typography.labelMedium
            )
            // Each chip stores its key, not its label, into category. A chip counts as selected
            // only when category equals that key exactly, so any other value leaves both chips
            // unselected.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for ((key, label) in listOf(
                    "ALREADY_RECOMMENDED" to "Already Recommended",
                    "FAILED" to "Failed"
                )) {
                    val selected = category.value == key
                    Surface(
                        Modifier.clickable { category.value = key },
                        shape = RoundedCornerShape(50),
                        color = if (selected) Palette.softGreen else Palette.soft,
                        border = if (selected) BorderStroke(1.dp, ChainGreen) else null
                    ) {
                        Text(
                            label,
                            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            color = if (selected) ChainGreen else Color.Unspecified,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
            }
            // The label text follows the switch state. The switch is disabled for offers that
            // follow the Offers list, so their active flag is kept from the base offer.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (active.value) "Active" else "Inactive",
                    Modifier.weight(1f)
                )
                Switch(
                    active.value,
                    { active.value = it },
                    enabled = !followsOffer,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = ChainGreen,
                        checkedTrackColor = Palette.softGreen
                    )
                )
            }
            // Shows the last message written by onSaveClicked. A blank message hides the text
            // entirely.
            if (error.value.isNotBlank()) {
                Text(
                    error.value,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Button(
                {
                    // Passes the class's own state holders explicitly. Inside onSaveClicked the
                    // parameter names shadow the properties, so both refer to the same objects.
                    onSaveClicked(
                        existing,
                        followsOffer,
                        chain,
                        onSave,
                        priceText,
                        name,
                        error,
                        code,
                        linked,
                        category,
                        active
                    )
                },
                Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = ChainGreen)
            ) {
                Text("Save")
            }
        }
    }

    /**
     * Checks run in a fixed order: name, then price, then code. Only the first failure is reported
     * and nothing is built after it. All three must pass before a base offer is chosen and the
     * duplicate check runs.
     */
    private fun onSaveClicked(
        existing: ChainOffer?,
        followsOffer: Boolean,
        chain: List<ChainOffer>,
        onSave: Function2<ChainOffer, ChainOffer?, Unit>,
        priceText: MutableState<String>,
        name: MutableState<String>,
        error: MutableState<String>,
        code: MutableState<String>,
        linked: MutableState<OfferDto?>,
        category: MutableState<String>,
        active: MutableState<Boolean>
    ) {
        val offer: ChainOffer
        // Empty price text gives null here, which the second check reports. The digit filter keeps
        // any typed text parseable.
        val price = priceText.value.toIntOrNull()
        if (name.value.isBlank()) {
            error.value = "Enter the offer name."
        } else if (price == null) {
            error.value = "Enter the selling price."
        } else if (code.value.isBlank()) {
            error.value = "Enter the USSD code."
        } else {
            // Picks the base offer. When editing it is the existing entry. When adding with a
            // picked offer it is a ChainOffer built from the picked OfferDto, taking the chosen
            // category. Otherwise it is a new custom offer made from the trimmed typed values.
            val base =
                existing ?: run {
                    val linkedOfferRef = linked.value
                    // This local linked shadows the linked parameter inside the run block.
                    val linked =
                        if (linkedOfferRef != null) {
                            ChainOffer(
                                linkedOfferRef.id,
                                linkedOfferRef.name,
                                linkedOfferRef.price,
                                linkedOfferRef.product,
                                linkedOfferRef.validity,
                                linkedOfferRef.active,
                                linkedOfferRef.executableCode,
                                linkedOfferRef.dialingSim,
                                category.value
                            )
                        } else {
                            null
                        }
                    (linked ?: ChainOffer.newCustom(
                        name.value.trim(),
                        price,
                        code.value.trim(),
                        category.value,
                        active.value
                    ))
                }
            // For a following offer only the category is overridden, so a read-only field cannot
            // change the saved data. Otherwise the trimmed form values overwrite the base,
            // including a picked offer's name, price, code and active flag.
            if (followsOffer) {
                offer = base.copy(category = category.value)
            } else {
                offer = base.copy(
                    name = name.value.trim(),
                    price = price,
                    active = active.value,
                    ussdCode = code.value.trim(),
                    category = category.value
                )
            }
            val target = offer
            // Same offer in the same list counts as a duplicate, unless it is the entry being edited.
            val duplicate =
                chain.any {
                    // Example: while editing offer 7 in FAILED and saving it back to FAILED, its
                    // own entry matches on id and category but is excluded because it equals
                    // existing. If the category is switched to ALREADY_RECOMMENDED and offer 7 is
                    // already listed there, that entry counts as a duplicate. When adding, any
                    // entry with the same id and category counts.
                    it.offerId == target.offerId &&
                        it.category == target.category &&
                        (existing == null ||
                            (it.offerId != existing.offerId ||
                                it.category != existing.category))
                }
            if (duplicate) {
                error.value = "This offer is already in that list."
            } else {
                // The second argument is the original entry, or null when adding, so the caller
                // can tell an edit from an insert.
                onSave.invoke(target, existing)
            }
        }
    }
}
