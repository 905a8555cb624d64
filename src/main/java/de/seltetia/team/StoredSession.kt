/*
 * Holds one saved login; cookieName defaults when none is given.
 */
package de.seltetia.team

data class StoredSession(
    val session: String,
    val slug: String,
    val tenantName: String,
    val staffName: String,
    val appUrl: String,
    val cookieName: String = "TBCMA",
)
