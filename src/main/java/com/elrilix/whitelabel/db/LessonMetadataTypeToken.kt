/*
 * Carries the generic Map<String, MetaInfo> type to Gson for parsing lesson metadata.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.reflect.TypeToken

class LessonMetadataTypeToken : TypeToken<Map<String, MetaInfo>>()
