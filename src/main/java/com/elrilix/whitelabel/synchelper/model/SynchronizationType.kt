/*
 * Lists the kinds of synced record, each with the string stored in the database and a numeric id.
 * The companion maps signature, sketch and image owner kinds onto these types.
 */
package com.elrilix.whitelabel.synchelper.model

import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.SignatureOwnerType
import com.elrilix.whitelabel.model.SketchOwnerType

/**
 * id is added directly into Synchronization.hashCode, so each type shifts the hash by its own id.
 */
enum class SynchronizationType(val dbValue: String, val id: Int) {
    REPORT("report",1),
    REPORT_FIELD("reportField",2),
    SIGNATURE("signature",3),
    SKETCH("sketch",4),
    MAP_SNAPSHOT("map_snapshot", 5),
    IMAGE("image",6),
    MULTI_ANSWER("reportField2MultiAnswer", 7),
    TOOLBOX_TALK("toolboxTalk", 8),
    TOOLBOX_NOTE("toolboxNote", 9),
    NOTE("note", 10),
    CORRECTIVE_ACTION("correctiveAction", 11),
    INTERNAL_ASSIGNEE("internalAssignee", 12),
    ANSWER("answer", 13),
    OBSERVATION("observation", 14),
    LESSON("lesson", 15),
    EXTERNAL_ASSIGNEE("externalAssignee", 16),
    OBSERVATION_NOTE("observationNote", 17),
    FILE_ATTACHMENT("file", 18),
    PARTY_OBSERVED_ANSWER("partyObservedAnswer", 19);

    companion object {
        /**
         * Returns null for a null value and for any string that no entry's dbValue matches
         * exactly, including on case. Every entry is scanned on each call.
         */
        fun fromDbValue(value: String?): SynchronizationType? = if (value == null) null else values().firstOrNull { it.dbValue == value }

        fun fromSignatureOwner(ownerType: SignatureOwnerType): SynchronizationType =
            when(ownerType) {
                SignatureOwnerType.ANSWER -> ANSWER
                SignatureOwnerType.OBSERVATION -> OBSERVATION
                SignatureOwnerType.REPORT_FIELD -> REPORT_FIELD
                SignatureOwnerType.TOOLBOX_TALK -> TOOLBOX_TALK
            }

        fun fromSketchOwner(ownerType: SketchOwnerType): SynchronizationType =
            when(ownerType) {
                SketchOwnerType.ANSWER -> ANSWER
                SketchOwnerType.OBSERVATION -> OBSERVATION
                SketchOwnerType.REPORT_FIELD -> REPORT_FIELD
                SketchOwnerType.TOOLBOX_TALK -> TOOLBOX_TALK
            }

        fun fromImageOwner(ownerType: ImageOwnerType): SynchronizationType {
            return when (ownerType) {
                ImageOwnerType.SIGNATURE -> SIGNATURE
                ImageOwnerType.SKETCH -> SKETCH
                ImageOwnerType.ANSWER -> ANSWER
                ImageOwnerType.LESSON -> LESSON
                ImageOwnerType.REPORT_FIELD -> REPORT_FIELD
                ImageOwnerType.TOOLBOX_TALK -> TOOLBOX_TALK
                // MAP_SNAPSHOT images map to REPORT_FIELD, not to the MAP_SNAPSHOT entry of this
                // enum.
                ImageOwnerType.MAP_SNAPSHOT -> REPORT_FIELD
            }
        }
    }
}
