/*
 * Writes every SystemRole as its value. It reads strings back through SystemRole.init, with no
 * qualifier needed.
 */
package com.fenletor.model.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import com.fenletor.model.SystemRole

class SystemRoleAdapter {
    @ToJson
    fun toJson(systemRole: SystemRole) = systemRole.value

    @FromJson
    fun fromJson(value: String): SystemRole = SystemRole.init(value)
}
