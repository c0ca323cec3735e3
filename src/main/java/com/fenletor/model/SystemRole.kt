/*
 * Lists roles keyed by single-letter codes and maps Signage to the Signage application, every
 * other role to Queue.
 */
package com.fenletor.model

enum class SystemRole constructor(val value: String) {
    Usher("U"),
    Client("C"),
    Signage("S");

    val application: Application
    get() = when(this) {
        SystemRole.Signage -> Application.Signage
        else -> Application.Queue
    }

    companion object {
        val values: Map<String, SystemRole> = SystemRole.values().associateBy { it.value }
        fun init(value: String): SystemRole {
            // Input is upper-cased first, so c finds Client; an unknown code throws
            // IllegalArgumentException.
            return requireNotNull(values[value.toUpperCase()])
        }
    }
}
