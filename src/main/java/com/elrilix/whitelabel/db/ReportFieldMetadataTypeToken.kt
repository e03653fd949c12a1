/*
 * Captures Map<String, MetaInfo> as a Gson type so report field metadata JSON decodes with its
 * value type.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.reflect.TypeToken

internal class ReportFieldMetadataTypeToken : TypeToken<Map<String, MetaInfo>>()
