/*
 * Enqueues the fallback sync worker, discarding any exception the enqueue throws.
 */
package com.telnotro.app.transactions

import android.content.Context
import com.telnotro.app.offline.FallbackSyncWorker

internal suspend fun enqueueFallbackSync(context: Context) {
    runCatching { FallbackSyncWorker.enqueue(context) }
}
