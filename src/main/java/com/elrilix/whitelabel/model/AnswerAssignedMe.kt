package com.elrilix.whitelabel.model

/**
 * Key of the paged fetch of the answers assigned to the current user. Those are stored as plain
 * [Answer] rows; this type only keeps their fetch progress apart from the other answers.
 */
class AnswerAssignedMe
