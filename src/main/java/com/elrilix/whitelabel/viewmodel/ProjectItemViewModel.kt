/*
 * Lists a project's sections; only the first three are expandable.
 */
package com.elrilix.whitelabel.viewmodel

enum class ProjectItemViewModel(val expandable: Boolean = true) {
    INSPECTIONS, MOBILE_FORMS, TOOLBOX_TALKS, PROCEDURES(false), PROCESS_FLOWS(false), SAFETY_DATA_SHEETS(false), FILE_CABINET(false)

}
