/*
 * Holds one process-wide mutable string, empty until something assigns it.
 */
package com.fenletor.signage.core

class CommonUtils {
    companion object {
        @JvmStatic
        var QUEUECLIENTV4_TYPE: String = ""
    }
}
