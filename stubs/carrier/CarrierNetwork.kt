/*
 * Stand-in for the mobile network's USSD service, which can't be had on this machine. A small
 * menu model that answers from the code dialed and its own state: the line's airtime balance
 * (`*144#`), bundle purchases through the `*188#` menu (`*188*6*<category>*<offer>[*<recipient>]#`,
 * one purchase of a bundle per recipient a day), airtime transfers (`*140*<amount>*<recipient>#`)
 * and an error for any other code. [ShadowCarrierTelephonyManager] answers the app's
 * `sendUssdRequest` from it and [CarrierDialog] shows it as the carrier's dialog to the
 * accessibility service.
 */
package stubs.carrier

/** The network's state and menu model; [reset] between tests. */
object CarrierNetwork {

    /** A bundle on sale in the `*188*6#` menu. */
    data class Bundle(val name: String, val price: Int)

    /** A bundle bought for [recipient] at [price]. */
    data class Purchase(val bundle: String, val price: Int, val recipient: String)

    /** Airtime sent from the line to [recipient]. */
    data class Transfer(val amount: Int, val recipient: String)

    /** The line's own number; a shortcut code without a recipient buys for it. */
    const val OWN_NUMBER = "0711000111"

    /** Bundle categories of `*188*6#`, in menu order. */
    val catalog: List<Pair<String, List<Bundle>>> = listOf(
        "Data" to listOf(Bundle("250MB Daily", 20), Bundle("1GB 1 Hour", 19)),
        "Minutes" to listOf(Bundle("45 Minutes", 22)),
        "SMS" to listOf(Bundle("100 SMS", 10)),
    )

    @Volatile var airtime = 500
    val purchases = mutableListOf<Purchase>()
    val transfers = mutableListOf<Transfer>()
    /** Every code the network was asked for, in order. */
    val dialed = mutableListOf<String>()
    private var drops = 0

    /** The next [n] requests are lost with a connection problem before they reach the menu. */
    @Synchronized fun dropNext(n: Int) { drops = n }

    @Synchronized fun reset() {
        airtime = 500
        purchases.clear()
        transfers.clear()
        dialed.clear()
        drops = 0
    }

    /** What the network answers to a dialed [code]. */
    class Screen(val text: String, val awaitsInput: Boolean, val lost: Boolean = false)

    /** An open USSD session: the service code and the answers given so far. */
    class Session internal constructor(private val service: String, private val inputs: MutableList<String>, shortcut: Boolean) {
        var screen: Screen = CarrierNetwork.menu(service, inputs, shortcut)
            private set

        /** The user's [input] to the current screen; the next screen. */
        fun answer(input: String): Screen {
            if (!screen.awaitsInput) return screen
            inputs += input.trim()
            screen = synchronized(CarrierNetwork) { CarrierNetwork.menu(service, inputs, false) }
            return screen
        }
    }

    /**
     * Opens a session for [code] as dialed (`*188#`, or a whole code such as `*188*6*1*1#`):
     * its segments after the service code are answered at once, and a code that ends on a
     * bundle buys it for the line itself.
     */
    @Synchronized fun dial(code: String): Session {
        dialed += code
        if (drops > 0) {
            drops--
            return Session("", mutableListOf(), true)
        }
        val parts = code.trim().removePrefix("*").removeSuffix("#").split('*')
        return Session(parts.first(), parts.drop(1).toMutableList(), true)
    }

    internal fun menu(service: String, inputs: List<String>, shortcut: Boolean): Screen {
        if (service.isEmpty()) return Screen("Connection problem or invalid MMI code.", false, lost = true)
        return when (service) {
            "144" -> if (inputs.isEmpty()) end("Your airtime balance is Ksh $airtime.") else invalid()
            "140" -> transfer(inputs)
            "188" -> bundles(inputs, shortcut)
            else -> end("UNKNOWN APPLICATION")
        }
    }

    private fun bundles(inputs: List<String>, shortcut: Boolean): Screen {
        if (inputs.isEmpty()) return ask("Main menu\n1. Airtime balance\n6. Bingwa Sokoni")
        if (inputs[0] == "1") return if (inputs.size == 1) end("Your airtime balance is Ksh $airtime.") else invalid()
        if (inputs[0] != "6") return invalid()
        if (inputs.size == 1) {
            return ask("Bingwa Sokoni\n" + catalog.mapIndexed { i, c -> "${i + 1}. ${c.first}" }.joinToString("\n"))
        }
        val category = catalog.getOrNull((inputs[1].toIntOrNull() ?: 0) - 1) ?: return invalid()
        if (inputs.size == 2) {
            return ask(category.first + "\n" +
                category.second.mapIndexed { i, b -> "${i + 1}. ${b.name} @ Ksh ${b.price}" }.joinToString("\n"))
        }
        val bundle = category.second.getOrNull((inputs[2].toIntOrNull() ?: 0) - 1) ?: return invalid()
        if (inputs.size == 3) {
            return if (shortcut) buy(bundle, OWN_NUMBER)
            else ask("${bundle.name} @ Ksh ${bundle.price}\nEnter the recipient's phone number:")
        }
        if (inputs.size > 4) return invalid()
        val recipient = phone(inputs[3]) ?: return end("Invalid phone number ${inputs[3]}.")
        return buy(bundle, recipient)
    }

    private fun buy(bundle: Bundle, recipient: String): Screen {
        if (purchases.any { it.bundle == bundle.name && it.recipient == recipient }) {
            return end("Sorry, $recipient has already been recommended ${bundle.name} today.")
        }
        if (airtime < bundle.price) {
            return end("Insufficient airtime to buy ${bundle.name} (Ksh ${bundle.price}). Your balance is Ksh $airtime.")
        }
        airtime -= bundle.price
        purchases += Purchase(bundle.name, bundle.price, recipient)
        return end("You have successfully bought ${bundle.name} for $recipient. Airtime balance Ksh $airtime.")
    }

    private fun transfer(inputs: List<String>): Screen {
        if (inputs.isEmpty()) return ask("Enter amount:")
        val amount = inputs[0].toIntOrNull()?.takeIf { it > 0 } ?: return invalid()
        if (inputs.size == 1) return ask("Enter the recipient's phone number:")
        if (inputs.size > 2) return invalid()
        val recipient = phone(inputs[1]) ?: return end("Invalid phone number ${inputs[1]}.")
        if (airtime < amount) return end("Insufficient airtime to send Ksh $amount. Your balance is Ksh $airtime.")
        airtime -= amount
        transfers += Transfer(amount, recipient)
        return end("Ksh $amount sent successfully to $recipient. New balance Ksh $airtime.")
    }

    /** A local number as the network knows it (07… or 01…, ten digits), or null. */
    private fun phone(raw: String): String? {
        var p = raw.filter { it.isDigit() }
        if (p.startsWith("254")) p = "0" + p.drop(3)
        return p.takeIf { Regex("0[17]\\d{8}").matches(it) }
    }

    private fun ask(text: String) = Screen(text, true)
    private fun end(text: String) = Screen(text, false)
    private fun invalid() = end("Invalid choice. Please try again.")
}
