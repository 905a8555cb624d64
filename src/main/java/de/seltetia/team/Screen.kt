/*
 * Lists the two screens the app switches between: Login and Web.
 */
package de.seltetia.team

enum class Screen { Login, Web }
