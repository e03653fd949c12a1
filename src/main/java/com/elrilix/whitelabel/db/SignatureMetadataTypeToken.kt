package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.reflect.TypeToken

/**
 * Gson type token for the metadata column, decoded as Map<String, MetaInfo>. Used to test whether
 * signature metadata parses.
 */
class SignatureMetadataTypeToken : TypeToken<Map<String, MetaInfo>>()
