/*
 * Checks Attr's JSON mapping. Snake_case keys fill camelCase properties, nested info objects and
 * the mixed action list survive decoding, and encoding writes back only the keys that have values.
 */
package com.tencent.luggage.SaaAMgr

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class AttrTest {
    /**
     * ignoreUnknownKeys lets basic_info carry a name that BasicInfo has no property for.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Test
    fun decodesFullAttributesAndEncodesBack() {
        val attr = json.decodeFromString<Attr>(
            """{"cpa_appid":"wx1","basic_info":{"name":"n"},"business_info":{},"sdk_action_list":[1,"open"],
               "public_key":"pk","update_time":10,"total_version":3,"basic_info_version":1,"business_info_version":2}"""
        )
        assertEquals("wx1", attr.cpaAppid)
        assertNotNull(attr.basicInfo)
        assertNotNull(attr.businessInfo)
        // sdk_action_list stays a raw JsonArray, so a number and a string can sit side by side.
        assertEquals(JsonArray(listOf(JsonPrimitive(1), JsonPrimitive("open"))), attr.sdkActionList)
        assertEquals("pk", attr.publicKey)
        assertEquals(listOf(10L, 3L, 1L, 2L), listOf(attr.updateTime, attr.totalVersion, attr.basicInfoVersion, attr.businessInfoVersion))
        assertEquals(
            Json.parseToJsonElement(
                """{"cpa_appid":"wx1","basic_info":{},"business_info":{},"sdk_action_list":[1,"open"],
                   "public_key":"pk","update_time":10,"total_version":3,"basic_info_version":1,"business_info_version":2}"""
            ),
            Json.parseToJsonElement(Json.encodeToString(attr))
        )
    }

    @Test
    fun missingKeysDecodeToNull() {
        val attr = Json.decodeFromString<Attr>("""{"cpa_appid":"wx2"}""")
        assertEquals(Attr(cpaAppid = "wx2"), attr)
        assertNull(attr.sdkActionList)
        // Only cpa_appid is written; properties left at their null defaults are omitted from the
        // output.
        assertEquals(setOf("cpa_appid"), Json.parseToJsonElement(Json.encodeToString(attr)).jsonObject.keys)
    }
}
