package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.reflect.TypeToken

/**
 * Type token used to test whether the multi-answer metadata column parses, and to read the value
 * after the null test passes.
 */
internal class ReportFieldMultiAnswerMetadataTypeToken : TypeToken<Map<String, MetaInfo>>()
