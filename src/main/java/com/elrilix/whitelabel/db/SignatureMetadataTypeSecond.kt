package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.reflect.TypeToken

/**
 * Type token used to read the signature metadata value once the null test passes.
 */
internal class SignatureMetadataTypeSecond : TypeToken<Map<String, MetaInfo>>()
