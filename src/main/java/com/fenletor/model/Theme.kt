/*
 * Maps the theme codes dark and light to enum constants.
 */
package com.fenletor.model

enum class Theme(val value: String) {
    Dark("dark"),
    Light("light");

    companion object {
        private val values = Theme.values().associateBy { it.value }
        /**
         * Lookup is exact and case-sensitive, so "Dark" or any unknown code throws
         * IllegalArgumentException.
         */
        fun init(value: String): Theme = values[value] ?: throw IllegalArgumentException("Required value was null.")
    }
}
