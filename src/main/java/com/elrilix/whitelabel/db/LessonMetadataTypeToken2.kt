package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.reflect.TypeToken

/**
 * Second token for the same Map<String, MetaInfo> type, used for the second parse in
 * LessonFromCursor.
 */
class LessonMetadataTypeToken2 : TypeToken<Map<String, MetaInfo>>()
