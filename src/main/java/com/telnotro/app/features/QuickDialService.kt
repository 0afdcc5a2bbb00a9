/*
 * Accepts a request when its phone matches the renewal validator's pattern and its offer id is
 * non-blank.
 */
package com.telnotro.app.features

class QuickDialService {
    fun validate(request: QuickDialRequest): Boolean =
        Regex("^07\\d{8}$|^2547\\d{8}$").matches(request.customerPhone) &&
            request.offerId.isNotBlank()
}
