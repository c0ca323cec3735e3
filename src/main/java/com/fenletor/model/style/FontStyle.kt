/*
 * Declares a single read-only Int font property for implementing types.
 */
package com.fenletor.model.style

public interface FontStyle {
    public val font: Int
}
