/*
 * Models a JSON object for kotlinx.serialization, mapping its snake_case keys to camelCase
 * properties. Every property is nullable with a null default, so absent keys decode to null, and
 * sdk_action_list is kept as a raw JsonArray rather than typed objects.
 */
package com.tencent.luggage.SaaAMgr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

@Serializable
data class Attr(
    @SerialName("cpa_appid") val cpaAppid: String? = null,
    @SerialName("basic_info") val basicInfo: BasicInfo? = null,
    @SerialName("business_info") val businessInfo: BusinessInfo? = null,
    @SerialName("sdk_action_list") val sdkActionList: JsonArray? = null,
    @SerialName("public_key") val publicKey: String? = null,
    @SerialName("update_time") val updateTime: Long? = null,
    @SerialName("total_version") val totalVersion: Long? = null,
    @SerialName("basic_info_version") val basicInfoVersion: Long? = null,
    @SerialName("business_info_version") val businessInfoVersion: Long? = null
)
