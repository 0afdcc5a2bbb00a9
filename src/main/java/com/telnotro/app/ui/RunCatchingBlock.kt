package com.telnotro.app.ui

/**
 * Runs [block], capturing any failure.
 *
 * Exceptions come back as [Result.failure] instead of throwing into
 * the caller's stack, so the caller decides whether a failure is fatal.
 */
internal fun runCatchingBlock(
    block: () -> Unit,
): Result<Unit> = runCatching(block)
