package com.tencent.luggage.SaaAMgr

import kotlinx.serialization.Serializable

/**
 * The business_info object of the attributes; none of its members is read here.
 */
@Serializable
class BusinessInfo
