package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.reflect.TypeToken

/**
 * Second token for the same MutableMap<String, MetaInfo> type, mirroring the lesson token pair.
 */
class NoteMetadataTypeToken2 : TypeToken<MutableMap<String, MetaInfo>>()
