/*
 * Immutable value that pairs a toolbox topic with a toolbox talk.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.model.ToolboxTopic

data class ToolboxTopicTalkPair (val topic: ToolboxTopic, val talk: ToolboxTalk)
