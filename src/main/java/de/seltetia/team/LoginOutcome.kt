/*
 * The three results a login attempt can end in: a session, a list of tenants to choose from, or an
 * error message.
 */
package de.seltetia.team

sealed class LoginOutcome {
    data class Ok(val session: StoredSession, val mustChangePw: Boolean) : LoginOutcome()
    data class Choose(val choices: List<TenantChoice>) : LoginOutcome()
    data class Fail(val message: String) : LoginOutcome()
}
