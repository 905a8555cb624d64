/*
 * Names the five button styles; the enum carries no data or behaviour of its own.
 */
package de.seltetia.team

enum class BtnKind { Primary, Dark, Secondary, Outline, Danger }
