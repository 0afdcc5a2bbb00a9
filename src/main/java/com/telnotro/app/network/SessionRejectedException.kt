package com.telnotro.app.network

/**
 * The server rejected the session token (HTTP 401): the user must sign in again.
 * Deliberately not an IOException, so `AuthClient.me` does not report it as a connection problem.
 */
class SessionRejectedException(message: String) : Exception(message)
