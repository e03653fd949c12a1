/*
 * Captures the generic type Map<String, MetaInfo> for Gson, without a wildcard on MetaInfo.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.reflect.TypeToken

class ReportFieldMetaInfoTypeToken : TypeToken<Map<String, @JvmSuppressWildcards MetaInfo>>()
