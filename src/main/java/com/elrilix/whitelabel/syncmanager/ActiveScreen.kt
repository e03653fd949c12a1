package com.elrilix.whitelabel.syncmanager

/**
 * The editing screen that is open. While one is set, fetches that could overwrite its rows wait.
 */
enum class ActiveScreen {
    /**
     * Each value stands for one kind of editing screen that can be open.
     */
    OBSERVATION, FORM, TOOLBOX_TALK, LESSON
}
