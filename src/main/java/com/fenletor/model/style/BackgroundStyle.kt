/*
 * Shared contract for style models exposing an integer background value.
 */
package com.fenletor.model.style

interface BackgroundStyle {
    val background: Int
}
