package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.reflect.TypeToken

/**
 * Type token used to read the multi-answer metadata value after the null test passes.
 */
internal class ReportFieldMultiAnswerMetadataTypeSecond : TypeToken<Map<String, MetaInfo>>()
