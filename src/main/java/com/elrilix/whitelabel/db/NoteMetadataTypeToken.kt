/*
 * Supplies Gson the generic MutableMap<String, MetaInfo> type for note metadata.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.reflect.TypeToken

class NoteMetadataTypeToken : TypeToken<MutableMap<String, MetaInfo>>()
