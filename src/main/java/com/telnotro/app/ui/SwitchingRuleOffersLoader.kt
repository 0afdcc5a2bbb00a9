package com.telnotro.app.ui

import android.content.Context
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.OffersClient

// Falls back to the locally cached offers when the remote list cannot be fetched.
internal suspend fun loadSwitchingRuleOffers(sessionToken: String, context: Context): List<OfferDto> =
    runCatching {
        OffersClient(
            com.telnotro.app.BuildConfig.TELNOTRO_BASE_URL,
            sessionToken,
            context,
        ).list()
    }.getOrElse {
        // Any fetch failure, including a rejected token, is swallowed, so callers cannot tell
        // cached offers from fresh ones.
        LocalStore(context).cachedOffers()
    }
