/*
 * Moshi maps the shopAddress, shopTel and shopCode keys to shop details, and none may be null.
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ShopInfo(
    @Json(name = "shopAddress")
    val address: Label,
    @Json(name = "shopTel")
    val telephone: String,
    @Json(name = "shopCode")
    val code: String
)
