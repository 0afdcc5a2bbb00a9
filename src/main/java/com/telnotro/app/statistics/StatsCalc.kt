package com.telnotro.app.statistics

import com.telnotro.app.dashboard.WeeklyCommission
import com.telnotro.app.data.ArchiveRow
import com.telnotro.app.network.LiveTransactionDto
import com.telnotro.app.network.OfferDto
import com.telnotro.app.sms.parseIsoDate
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * STATISTICS — every figure on this tab. Callers pass `now`.
 * Everything works in EAT (Africa/Nairobi). Sales are deduped by id and
 * by `providerCode`, so a live row and its archive twin count once.
 */
object StatsCalc {

    /** A labelled chart bucket covering [from, to). */
    data class Bucket(val label: String, val from: Long, val to: Long)

    data class Outcome(val at: Long, val ok: Boolean)

    private val TZ: TimeZone = TimeZone.getTimeZone("Africa/Nairobi")

    /**
     * Day boundaries fall at EAT midnight, which is 21:00 UTC on the previous day.
     */
    private fun cal(ms: Long) = Calendar.getInstance(TZ).apply { timeInMillis = ms }

    private fun startOfDay(ms: Long) = cal(ms).apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    fun dayStart(ms: Long): Long = startOfDay(ms).timeInMillis

    fun nextDay(dayStartMs: Long): Long =
        startOfDay(dayStartMs).apply { add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis

    /** Weeks start on Sunday. */
    fun weekStart(ms: Long): Long = sundayStart(ms)

    fun monthStart(ms: Long): Long = startOfDay(ms).apply {
        set(Calendar.DAY_OF_MONTH, 1)
    }.timeInMillis

    /** Client identity — last 9 digits of the phone, else the trimmed, upper-cased name. */
    private fun clientKey(phone: String?, name: String?): String? {
        val digits = phone?.filter { it.isDigit() }.orEmpty()
        return when {
            // Keying on the last 9 digits makes "+254712345678" and "0712345678" the same client,
            // "712345678".
            digits.length >= 9 -> digits.takeLast(9)
            else -> name?.trim()?.takeIf { it.isNotBlank() && it != "null" }?.uppercase(Locale.ROOT)
        }
    }

    /** One successful sale. `category` defaults to "Other". */
    data class Sale(
        val id: String,
        val at: Long,
        val amount: Int,
        val client: String?,
        val clientLabel: String,
        val bundle: String,
        val commission: Double,
        val category: String = "Other",
    )

    data class CategoryRow(
        val category: String, val sold: Int, val salesAmount: Int, val commission: Double, val percent: Double,
    )

    /** Offer category (Data / Minutes / SMS / Other) from the offer's
     *  `product` field, else from the bundle name.
     *
     *  Locale.ROOT keeps the contains("data")/contains("sms") checks
     *  independent of the device's default locale. */
    fun categoryFrom(product: String?, name: String?): String {
        val p = product.orEmpty().lowercase(Locale.ROOT)
        val n = name.orEmpty().lowercase(Locale.ROOT)
        return when {
            p.contains("sms") -> "SMS"
            p.contains("min") || p.contains("voice") || p.contains("call") -> "Minutes"
            p.contains("data") -> "Data"
            n.contains("sms") -> "SMS"
            n.contains("min") -> "Minutes"
            // A size such as "500MB" or "1.5 GB", or the word "data" or "bundle", marks a data
            // offer. Product text is checked before the name, and "sms" is checked before "min".
            n.contains("\\b\\d+(\\.\\d+)?\\s*(mb|gb|tb)\\b".toRegex()) || "data|bundle".toRegex().containsMatchIn(n) -> "Data"
            else -> "Other"
        }
    }

    /** Category of a transaction: the offer matched by `offerCode` (code or
     *  USSD pattern), else by `offerName`, supplies the product; the row's
     *  offer name, else the matched offer's name, is the fallback text. */
    fun categoryOf(r: LiveTransactionDto, offers: List<OfferDto>): String {
        val code = r.offerCode?.takeIf { it.isNotBlank() }
        val byCode = code?.let { code -> offers.find { it.code == code || it.ussdPattern == code } }
        val offer = byCode
            ?: r.offerName?.takeIf { it.isNotBlank() }?.let { name -> offers.find { it.name.equals(name, ignoreCase = true) } }
        // The row's own offer name is preferred as fallback text even when an offer was matched.
        return categoryFrom(offer?.product, r.offerName ?: offer?.name)
    }

    private fun realOfferNameClean(v: String?): String? =
        v?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", true) && !it.equals("other", true) }

    /** Transaction → the offer this sale bought: `finalOfferName`, then
     *  `offerName`, then the offer matching `offerCode`, then the only
     *  offer at that price; otherwise a generic "KSh {amount} offer" label. */
    fun realOfferName(r: LiveTransactionDto, offers: List<OfferDto>): String {
        realOfferNameClean(r.finalOfferName)?.let { return it }
        realOfferNameClean(r.offerName)?.let { return it }
        r.offerCode?.takeIf { it.isNotBlank() }?.let { code ->
            offers.find { it.code == code || it.ussdPattern == code }?.let { return it.name }
        }
        // When two offers share the price, singleOrNull gives null and the generic label is used,
        // for example "KSh 50 offer".
        return offers.filter { it.price == r.amount }.singleOrNull()?.name ?: "KSh ${r.amount} offer"
    }

    /** Successful archive rows with a code → [LiveTransactionDto]s
     *  (id `arch_<code>`, receivedAt as a UTC ISO timestamp). */
    fun fromArchive(archive: List<ArchiveRow>): List<LiveTransactionDto> {
        // The timestamp is written as UTC wall time with no zone suffix, so it must be read back
        // as UTC.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return archive
            .filter { it.status.equals("SUCCESSFUL", true) && it.code.isNotBlank() }
            .map { r ->
                LiveTransactionDto(
                    id = "arch_${r.code}",
                    providerCode = r.code,
                    paymentType = "MPESA",
                    amount = r.amount,
                    status = "SUCCESSFUL",
                    customerName = null,
                    customerPhone = r.phone.ifBlank { null },
                    offerName = r.offerName.ifBlank { null },
                    receivedAt = iso.format(Date(r.atMs)),
                )
            }
    }

    /** Live rows plus the archive rows whose providerCode no live row
     *  already carries. Blank live codes are not used for matching. */
    fun withArchive(rows: List<LiveTransactionDto>, archive: List<LiveTransactionDto>): List<LiveTransactionDto> {
        val known = rows.map { it.providerCode }.filter { it.isNotBlank() }.toHashSet()
        // Archive rows always have a non-blank code, so an archive row is dropped only when a live
        // row has the same real code.
        return rows + archive.filter { it.providerCode !in known }
    }

    /** successful + deduped → [Sale]s, newest first. */
    fun sales(rows: List<LiveTransactionDto>, offers: List<OfferDto>): List<Sale> {
        val seen = HashSet<String>()
        val out = ArrayList<Sale>()
        for (r in rows) {
            if (!r.status.equals("SUCCESSFUL", true)) continue
            // The first row with a given id wins. That is input order, not time, so live rows
            // placed before their archive twins are the ones kept.
            if (!seen.add(r.id)) continue
            // The provider code is keyed with a "code:" prefix so it cannot collide with a row id
            // in the same set. Blank codes are skipped, so rows without a code are never merged
            // with each other.
            if (r.providerCode.isNotBlank() && !seen.add("code:${r.providerCode}")) continue
            val at = parseIsoDate(r.receivedAt)?.time ?: continue
            // A name made only of digits and "+" is a phone number, so it is dropped and the
            // client is keyed by phone instead.
            val smsName = r.customerName?.takeIf { it.isNotBlank() && it != "null" && !it.matches(Regex("^[0-9+]+$")) }
            out += Sale(
                id = r.id,
                at = at,
                amount = r.amount,
                client = clientKey(r.customerPhone, smsName),
                clientLabel = smsName ?: r.customerPhone?.takeIf { it.isNotBlank() && it != "null" } ?: "Client",
                bundle = realOfferName(r, offers),
                commission = WeeklyCommission.commissionFor(r, offers),
                category = categoryOf(r, offers),
            )
        }
        // Sorting runs after the dedupe, so it does not change which duplicate survives.
        return out.sortedByDescending { it.at }
    }

    /** Deduped outcomes at the payment time: "SUCCESSFUL" and
     *  "AWAITING_COMMISSION" count as ok, "FAILED" as not ok, anything
     *  else is ignored. */
    fun outcomes(rows: List<LiveTransactionDto>): List<Outcome> {
        val seen = HashSet<String>()
        val out = ArrayList<Outcome>()
        for (r in rows) {
            // Other statuses leave before the dedupe sets are touched, so a pending row never
            // claims an id or code that a later successful or failed row carries.
            val ok = when (r.status.uppercase(Locale.ROOT)) { "SUCCESSFUL", "AWAITING_COMMISSION" -> true; "FAILED" -> false; else -> continue }
            if (!seen.add(r.id)) continue
            if (r.providerCode.isNotBlank() && !seen.add("code:${r.providerCode}")) continue
            val at = parseIsoDate(r.receivedAt)?.time ?: continue
            out += Outcome(at, ok)
        }
        // Outcomes keep the input order and are not sorted.
        return out
    }

    fun sundayStart(ms: Long): Long = startOfDay(ms).let {
        // DAY_OF_WEEK is 1 for Sunday, so a Wednesday (4) steps back 3 days. The result stays at
        // midnight because startOfDay runs first.
        it.add(Calendar.DAY_OF_YEAR, -(it.get(Calendar.DAY_OF_WEEK) - 1))
        it.timeInMillis
    }

    private fun addDays(ms: Long, d: Int): Long =
        startOfDay(ms).apply { add(Calendar.DAY_OF_YEAR, d) }.timeInMillis

    private fun addMonths(ms: Long, m: Int): Long =
        startOfDay(ms).apply { add(Calendar.MONTH, m) }.timeInMillis

    /** The current day, week (from Sunday) or month as [from, to). */
    fun periodWindow(filter: ChartFilter, now: Long): Pair<Long, Long> = when (filter) {
        ChartFilter.DAILY -> dayStart(now) to nextDay(dayStart(now))
        ChartFilter.WEEKLY -> sundayStart(now).let { it to addDays(it, 7) }
        ChartFilter.MONTHLY -> monthStart(now).let { it to addMonths(it, 1) }
    }

    /** DAILY: this week's days from Sunday; WEEKLY: the last 4 weeks;
     *  MONTHLY: the last 6 months. */
    fun periodBuckets(filter: ChartFilter, now: Long): List<Bucket> {
        val day = SimpleDateFormat("EEE", Locale.US).apply { timeZone = TZ }
        val month = SimpleDateFormat("MMM", Locale.US).apply { timeZone = TZ }
        return when (filter) {
            ChartFilter.DAILY -> {
                val sunday = sundayStart(now)
                (0..6).map { d ->
                    val from = addDays(sunday, d)
                    Bucket(day.format(Date(from)), from, addDays(from, 1))
                }
            }
            ChartFilter.WEEKLY -> {
                val sunday = sundayStart(now)
                (3 downTo 0).mapIndexed { i, w ->
                    val from = addDays(sunday, w * -7)
                    Bucket("Week ${i + 1}", from, addDays(from, 7))
                }
            }
            ChartFilter.MONTHLY -> (5 downTo 0).map { m ->
                val from = addMonths(monthStart(now), -m)
                Bucket(month.format(Date(from)), from, addMonths(from, 1))
            }
        }
    }

    fun bucketTitle(filter: ChartFilter, b: Bucket): String {
        fun f(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TZ }
        return when (filter) {
            ChartFilter.DAILY -> f("EEEE, d MMM").format(Date(b.from))
            // Subtracting 1 ms makes the label end on Saturday, not on the next bucket's Sunday.
            ChartFilter.WEEKLY -> f("d MMM").format(Date(b.from)) + " - " + f("d MMM").format(Date(b.to - 1L))
            ChartFilter.MONTHLY -> f("MMMM yyyy").format(Date(b.from))
        }
    }

    /** Data / Minutes / SMS rows always, then "Other" sales per bundle,
     *  most sold first. Percent is the share of the window's commission. */
    fun categoryBreakdown(all: List<Sale>, from: Long, to: Long): List<CategoryRow> {
        val inW = inWindow(all, from, to)
        val total = inW.sumOf { it.commission }
        fun row(name: String, list: List<Sale>): CategoryRow {
            val commission = list.sumOf { it.commission }
            // A zero total gives 0% instead of NaN. When the total is positive, all rows together
            // sum to 100%, because every category falls in one of the four groups.
            val percent = if (total > 0.0) commission / total * 100.0 else 0.0
            return CategoryRow(name, list.size, list.sumOf { it.amount }, commission, percent)
        }
        // Data, Minutes and SMS rows appear even when they have no sales.
        val fixed = listOf("Data", "Minutes", "SMS").map { c -> row(c, inW.filter { it.category == c }) }
        val others = inW.filter { it.category == "Other" }.groupBy { it.bundle }
            .map { (bundle, list) -> row(bundle, list) }
            .sortedWith(compareByDescending<CategoryRow> { it.sold }.thenBy { it.category })
        return fixed + others
    }

    data class SalesStats(
        val successful: Int, val failed: Int, val total: Int, val successRate: Double, val failureRate: Double,
    )

    fun salesStats(outcomes: List<Outcome>, from: Long, to: Long): SalesStats {
        val inW = outcomes.filter { it.at >= from && it.at < to }
        val ok = inW.count { it.ok }
        val failed = inW.size - ok
        return SalesStats(
            ok, failed, inW.size,
            if (inW.isEmpty()) 0.0 else ok * 100.0 / inW.size,
            if (inW.isEmpty()) 0.0 else failed * 100.0 / inW.size,
        )
    }

    /** Sum of (time, amount) records per day of the current week. */
    fun airtimeByDay(records: List<Pair<Long, Int>>, now: Long): List<Pair<Bucket, Int>> =
        periodBuckets(ChartFilter.DAILY, now).map { b ->
            b to records.filter { it.first >= b.from && it.first < b.to }.sumOf { it.second }
        }

    /** Earliest sale time per client. */
    fun firstSeen(all: List<Sale>): Map<String, Long> {
        val map = HashMap<String, Long>()
        for (sale in all) {
            val client = sale.client ?: continue
            // Long.MAX_VALUE stands for "not seen yet". Sales with no client key are skipped.
            map[client] = minOf(map[client] ?: Long.MAX_VALUE, sale.at)
        }
        return map
    }

    /** Merges remembered first-seen times, keeping the earlier one. */
    fun withMemory(first: Map<String, Long>, remembered: Map<String, Long>): Map<String, Long> {
        val map = HashMap(first)
        for ((key, at) in remembered) {
            map[key] = minOf(map[key] ?: Long.MAX_VALUE, at)
        }
        return map
    }

    fun inWindow(all: List<Sale>, from: Long, to: Long): List<Sale> =
        all.filter { it.at >= from && it.at < to }

    fun value(category: StatCategory, all: List<Sale>, first: Map<String, Long>, from: Long, to: Long): Double {
        val inW = inWindow(all, from, to)
        return when (category) {
            StatCategory.COMMISSION -> inW.sumOf { it.commission }
            StatCategory.TOTAL_SALES -> inW.size.toDouble()
            StatCategory.AIRTIME_USED -> inW.sumOf { it.amount.toDouble() }
            // clients in the window whose first sale also falls in the window
            StatCategory.NEW_USERS -> inW.mapNotNull { it.client }.distinct()
                .count { val seen = first[it] ?: Long.MAX_VALUE; seen >= from && seen < to }
                .toDouble()
            StatCategory.TOP_BUNDLES -> inW.size.toDouble()
        }
    }

    fun window(filter: ChartFilter, now: Long): Pair<Long, Long> = periodWindow(filter, now)

    fun buckets(filter: ChartFilter, now: Long): List<Bucket> = periodBuckets(filter, now)

    /** Sales per bundle in the window, most sold first, then by name. */
    fun topBundles(all: List<Sale>, from: Long, to: Long): List<Pair<String, Int>> =
        inWindow(all, from, to).groupingBy { it.bundle }.eachCount().entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { it.key to it.value }

}
