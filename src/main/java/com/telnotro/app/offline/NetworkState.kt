package com.telnotro.app.offline

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.IOException
import kotlin.text.Regex

/**
 * Whether the phone currently has a *usable* internet connection, and a plain-English message for failures.
 *
 * When the network is down, a cryptic server error is not shown; instead exactly
 * "Internet connection required. Please connect and try again."
 *
 * [isOnline] is deliberately STRICT — it requires the connection to be *validated*. [hasConnection] is more LENIENT —
 * any connected default internet network (Wi‑Fi or mobile data), NOT requiring Android's "has internet" validation that a
 * captive portal or a just-reconnected access point can fail to report quickly. Use [hasConnection] wherever a false
 * "no internet" would be wrong.
 */
object NetworkState {

    /** Seamless, jargon-free message shown whenever a network/server call fails without internet. */
    const val NEEDS_INTERNET: String = "Internet connection required. Please connect and try again."

    /** True only when the default network has internet capability AND has been validated. Strict. */
    fun isOnline(context: Context): Boolean {
        // No ConnectivityManager, no active network or no capabilities all count as offline.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        // A connected but unvalidated network, such as a captive portal, fails here yet passes
        // hasConnection.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Lenient connectivity check: there IS a default internet network (Wi‑Fi or mobile), regardless of whether Android
     * has yet validated it. A captive‑portal Wi‑Fi or a freshly‑reconnected AP can be "connected but VALIDATED pending",
     * which [NetworkState.isOnline] rejects. This never reports a phone WITHOUT a connection as online (so a genuine
     * no‑internet still blocks); if the network turns out not to reach the server, the call fails and the offline
     * message shows.
     */
    fun hasConnection(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Heuristic: true if [text] is safe to show directly to a user, i.e. it looks like friendly prose and
     * not a raw backend / technical error. Returns false (caller falls back to a generic message) when the
     * text contains developer-oriented artefacts — URLs, HTTP codes, exception/package names, SQL/JSON
     * fragments, host fragments, etc. — so a cryptic value can never leak through the seamless UI.
     */
    fun isUserFriendly(text: String?): Boolean {
        // Null or blank counts as unfriendly, so the caller shows its fallback rather than an
        // empty message.
        if (text.isNullOrBlank()) return false
        // The denylist ignores case and is partly unanchored: "sql" and "json" match inside longer
        // words, while \b terms like "host" do not match "hostname". Any standalone number from
        // 400 to 599 also rejects the text, so "Top up 450 units" returns false.
        return technical.containsMatchIn(text).not()
    }

    // A fast, conservative denylist of substrings/patterns that indicate a technical (non-user) message.
    private val technical = Regex(
        "(?i)" +
            "https?://|" +              // absolute URLs
            "\\.up\\.railway|railway|demo-server|" +
            "unable to resolve host|\\bhost\\b|\\bserver\\b|backend|database|" +
            "sql|json|exception|\\bjava\\.|\\bokhttp|\\bssl\\b|\\btimeout\\b|\\bhttp\\b|" +      // http also matches "HTTP 503"
            "\\bapi\\b|\\bnull\\b|\\b[45]\\d\\d\\b"  // 4xx/5xx status tokens, e.g. 401/404/500
    )

    /**
     * Map a thrown failure to a plain-English, jargon-free message:
     *  - no internet (a [IOException] — unresolved host / connect / timeout) → [NEEDS_INTERNET];
     *  - any other error → its own exception message, BUT only if it's already friendly ([isUserFriendly]),
     *    otherwise the supplied [fallback] — so cryptic values never surface to the seamless UI.
     */
    fun friendly(t: Throwable, fallback: String): String = when {
        // Every IOException maps to NEEDS_INTERNET whatever its own message; any other throwable
        // with a null message yields the fallback.
        t is IOException -> NEEDS_INTERNET
        else -> t.message?.takeIf { isUserFriendly(it) } ?: fallback
    }
}
