/*
 * Enumerates two applications, each paired with a lowercase string value.
 */
package com.fenletor.model

enum class Application(val value: String) {
    Queue("queue"),
    Signage("signage")
}
