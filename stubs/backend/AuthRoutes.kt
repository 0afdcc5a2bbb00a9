/*
 * Accounts for the backend stand-in (see BackendStandIn.kt): sign-up with a one-time code,
 * sign-in, password reset, phone confirmation, /auth/me, sign-out, the profile and device
 * registration, as AuthClient, DeviceClient, AccountProfile and the profile screens call them.
 * The code itself travels under the blank key "" (as AuthClient sends it), and so does the user id.
 */
package stubs.backend

import org.json.JSONObject

internal object AuthRoutes {
    private fun signedIn(s: StandInState, user: User): Reply =
        ok(JSONObject().put("user", JSONObject().put("", user.id).put("email", user.email)).put("token", s.newSession(user)))

    private fun requireEmail(c: Call): String =
        c.str("email").lowercase().ifBlank { throw Fail(422, "Email is required.") }

    val routes = listOf(
        // Sign-up (and the PIN reset screen): a code for the email, with the details sent along.
        Route("POST", "/auth/request-otp") { s, c ->
            val email = requireEmail(c)
            s.issueCode(email, "otp", JSONObject().put("phone", c.str("phone"))
                .put("first_name", c.str("first_name")).put("last_name", c.str("last_name")))
            ok(JSONObject().put("detail", "A code was sent to $email."))
        },
        // Verifies the code and opens the account, signed in.
        Route("POST", "/auth/verify-otp") { s, c ->
            val email = requireEmail(c)
            val password = c.str("password")
            if (password.length < 4) throw Fail(422, "Choose a password of at least 4 characters.")
            if (s.userByEmail(email) != null) throw Fail(409, "An account with this email already exists.")
            val code = s.takeCode(email, "otp", c.str(""))
            fun field(k: String) = c.str(k).ifBlank { code.extra.optString(k) }
            signedIn(s, s.addUser(email, password, field("first_name"), field("last_name"), field("phone")))
        },
        Route("POST", "/auth/forgot-request-otp") { s, c ->
            val email = requireEmail(c)
            s.userByEmail(email) ?: throw Fail(404, "No account uses this email.")
            s.issueCode(email, "reset")
            ok(JSONObject().put("detail", "A code was sent to $email."))
        },
        Route("POST", "/auth/reset-password") { s, c ->
            val email = requireEmail(c)
            val user = s.userByEmail(email) ?: throw Fail(404, "No account uses this email.")
            val password = c.str("new_password")
            if (password.length < 4) throw Fail(422, "Choose a password of at least 4 characters.")
            s.takeCode(email, "reset", c.str(""))
            user.password = password
            // Every session signed in with the old password ends.
            s.sessions.values.removeAll { it === user }
            ok(JSONObject().put("detail", "Password changed."))
        },
        // Phone confirmation under a registration id (the account's user id).
        Route("POST", "/auth/request-phone-otp") { s, c ->
            val id = c.str("registration_id")
            val user = s.users.firstOrNull { it.id == id } ?: throw Fail(404, "Unknown registration.")
            val phone = c.str("phone").ifBlank { throw Fail(422, "Phone is required.") }
            s.issueCode(id, "phone", JSONObject().put("phone", phone))
            ok(JSONObject().put("detail", "A code was sent to $phone.").put("registration_id", user.id))
        },
        Route("POST", "/auth/verify-phone-otp") { s, c ->
            val id = c.str("registration_id")
            val user = s.users.firstOrNull { it.id == id } ?: throw Fail(404, "Unknown registration.")
            val code = s.takeCode(id, "phone", c.str(""))
            user.phone = code.extra.optString("phone")
            signedIn(s, user)
        },
        Route("POST", "/auth/login") { s, c ->
            val user = s.userByEmail(c.str("email"))
            if (user == null || user.password != c.str("password")) throw Fail(401, "Wrong email or password.")
            signedIn(s, user)
        },
        Route("GET", "/auth/me") { s, c -> ok(c.user(s).me()) },
        Route("POST", "/auth/logout") { s, c ->
            c.sessionToken()?.let { s.sessions.remove(it) }
            ok()
        },
        Route("PUT", "/profile") { s, c ->
            val user = c.user(s)
            if (c.body.has("first_name")) user.firstName = c.str("first_name")
            if (c.body.has("last_name")) user.lastName = c.str("last_name")
            if (c.body.has("phone")) user.phone = c.str("phone")
            ok(user.me())
        },
        Route("POST", "/devices/register") { s, c ->
            val user = c.user(s)
            val device = s.newDevice(user)
            ok(JSONObject().put("token", device.token))
        },
    )
}
