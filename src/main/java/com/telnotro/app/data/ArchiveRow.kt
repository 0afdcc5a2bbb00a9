/*
 * Immutable record of one archive entry; equality, hashing and copy come from the data class.
 */
package com.telnotro.app.data

data class ArchiveRow(
    val code: String,
    val day: String,
    val atMs: Long,
    val phone: String,
    val offerName: String,
    val amount: Int,
    val status: String,
    val response: String
)
