/*
 * Gson type token the sketch reader uses for the second, returned metadata parse.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.reflect.TypeToken

class SketchMetadataValueTypeToken : TypeToken<Map<String, MetaInfo>>()
