/*
 * Gson type token the signature reader uses to re-parse metadata.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.reflect.TypeToken

class SignatureMetadataValueTypeToken : TypeToken<Map<String, MetaInfo>>()
