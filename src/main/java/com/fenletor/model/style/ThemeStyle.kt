/*
 * Requires each implementing style to expose a Theme through the theme property.
 */
package com.fenletor.model.style

import com.fenletor.model.Theme

interface ThemeStyle {
    val theme: Theme
}
