package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.reflect.TypeToken

/**
 * Type token used to test whether signature metadata parses.
 */
internal class SignatureMetadataTypeFirst : TypeToken<Map<String, MetaInfo>>()
