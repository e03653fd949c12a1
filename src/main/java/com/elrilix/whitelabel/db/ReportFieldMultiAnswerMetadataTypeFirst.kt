package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.reflect.TypeToken

/**
 * Type token used to test whether the multi-answer metadata column parses.
 */
internal class ReportFieldMultiAnswerMetadataTypeFirst : TypeToken<Map<String, MetaInfo>>()
