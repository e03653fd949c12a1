/*
 * Gson type token the sketch reader uses to test whether metadata parses.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.reflect.TypeToken

class SketchMetadataTypeToken : TypeToken<Map<String, MetaInfo>>()
