/*
 * Immutable tenant entry pairing a numeric ID with slug and name.
 */
package de.seltetia.team

data class TenantChoice(val tenantId: Int, val slug: String, val name: String)
