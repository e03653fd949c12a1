/*
 * Pairs every stored model with its table through a PutReferenceSQLiteTypeMapping built from a
 * writer and a reader. The writer copies model fields into ContentValues. The reader builds the
 * model from the current cursor row and its local id. Shared columns are read through cursor
 * helpers such as externalId(), dirty(), deleted() and updatedAt(), while the inline writers put
 * their model's own columns. ObjectMappingSet.ALL indexes the mappings by model class and by table
 * for the two mappingFor lookups, and ALL_PROXY holds a class that only writes into another
 * class's table. JSON columns go through Gson, with METADATA_TYPE giving the map type for every
 * metadata column.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.boolean
import com.elrilix.whitelabel.extensions.booleanOrNull
import com.elrilix.whitelabel.extensions.booleanSafe
import com.elrilix.whitelabel.extensions.doubleOrNull
import com.elrilix.whitelabel.extensions.int
import com.elrilix.whitelabel.extensions.iso8601
import com.elrilix.whitelabel.extensions.json
import com.elrilix.whitelabel.extensions.jsonOrNull
import com.elrilix.whitelabel.extensions.long
import com.elrilix.whitelabel.extensions.longList
import com.elrilix.whitelabel.extensions.longOrNull
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.extensions.putJson
import com.elrilix.whitelabel.extensions.string
import com.elrilix.whitelabel.extensions.stringOrNull
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerValue
import com.elrilix.whitelabel.model.Author
import com.elrilix.whitelabel.model.Cabinet
import com.elrilix.whitelabel.model.CabinetFile
import com.elrilix.whitelabel.model.Category
import com.elrilix.whitelabel.model.ClientAppQuestion
import com.elrilix.whitelabel.model.CorrectiveAction
import com.elrilix.whitelabel.model.Employee
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.ExternalContact
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.model.FileAttachment
import com.elrilix.whitelabel.model.Form
import com.elrilix.whitelabel.model.FormField
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.Issue
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.MetaInfo
import com.elrilix.whitelabel.model.MinimalProject
import com.elrilix.whitelabel.model.Note
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.ObservationNote
import com.elrilix.whitelabel.model.PartyObserved
import com.elrilix.whitelabel.model.PartyObservedAnswer
import com.elrilix.whitelabel.model.Procedure
import com.elrilix.whitelabel.model.ProcessFlow
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.model.Question
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import com.elrilix.whitelabel.model.SafetyDataSheet
import com.elrilix.whitelabel.model.SafetyTopic
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.Sketch
import com.elrilix.whitelabel.model.Synchronised
import com.elrilix.whitelabel.model.TimeCard
import com.elrilix.whitelabel.model.ToolboxNote
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.model.ToolboxTopic
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.google.gson.reflect.TypeToken
import com.pushtorefresh.storio.sqlite.SQLiteTypeMapping

/**
 * The StorIO type mapping of every model class kept in the database: how a model is written to
 * and read from the rows of its table. Readers and writers that live in their own files
 * (ProjectCursorReader, SignatureWriter...) are joined here; the rest are written inline.
 */
object ObjectMapping {

    /**
     * Built once and shared by every reader that parses a METADATA column. The anonymous TypeToken
     * subclass keeps the generic map type that Gson needs at runtime.
     */
    private val METADATA_TYPE = object : TypeToken<MutableMap<String, MetaInfo>>() {}.type

    /**
     * The news table holds SafetyTopic models, the pairing ALL registers, so the mapping's name
     * follows the table, not the model.
     */
    val NEWS = PutReferenceSQLiteTypeMapping(NewsTable, SafetyTopicToContentValues, SafetyTopicFromCursor)

    /**
     * Full project rows. Observations keep only a project's id and name in their own row, see
     * OBSERVATION.
     */
    val PROJECT = PutReferenceSQLiteTypeMapping(ProjectTable, ProjectContentValuesWriter, ProjectCursorReader)

    /**
     * The writer puts only the name, while the reader also fetches the external id, active flag
     * and update time, which this writer never sets.
     */
    val CATEGORY = PutReferenceSQLiteTypeMapping<Category, CategoryTable.Companion>(CategoryTable,
            { values, table, model, _ ->
                values.put(table.NAME, model.name)
            },
            { table, cursor, id ->
                Category(id, cursor.externalId(), cursor.active(), cursor.updatedAt(), cursor.string(table.NAME))
            })

    /**
     * Same shape as CATEGORY, but the third constructor argument comes from deleted() instead of
     * active().
     */
    val CABINET = PutReferenceSQLiteTypeMapping<Cabinet, CabinetTable.Companion>(CabinetTable,
            { values, table, model, _ ->
                values.put(table.NAME, model.name)
            },
            { table, cursor, id ->
                Cabinet(id, cursor.externalId(), cursor.deleted(), cursor.updatedAt(), cursor.string(table.NAME))
            })

    /**
     * FileTable holds CabinetFile models, as ALL registers them.
     */
    val FILE = PutReferenceSQLiteTypeMapping(FileTable, FileWriter, FileReader)

    val LESSON = PutReferenceSQLiteTypeMapping(LessonTable, LessonToContentValues, LessonFromCursor)

    /**
     * ClientAppQuestion writes into the same QuestionTable, but it is kept out of ALL, so
     * mappingFor(QuestionTable) resolves to this mapping.
     */
    val QUESTION = PutReferenceSQLiteTypeMapping(QuestionTable, QuestionContentValuesWriter, QuestionCursorReader)

    /**
     * A client app question only updates the custom categories, excluded projects and category
     * order of the question row it names (ClientAppQuestionUpdateQuery); it is never read back.
     */
    val CLIENT_APP_QUESTION = PutReferenceSQLiteTypeMapping<ClientAppQuestion, QuestionTable.Companion>(QuestionTable,
            { values, table, model, _ ->
                values.put(table.CUSTOM_CATEGORY_IDS, model.categoryIds)
                values.put(table.EXCLUDED_PROJECT_IDS, model.excludedProjectIds)
                // The category list is stored as JSON text, unlike the two id fields above, which
                // go in through plain put overloads.
                values.putJson(table.CLIENTAPPQUESTION_CATEGORY, model.clientAppQuestionCategoryList)
            },
            ClientAppQuestionCursorMapping,
            ClientAppQuestionUpdateQuery)

    /**
     * The project and category are stored by id and name and come back as a MinimalProject and a
     * Category with only those set. Signatures and notes live in their own tables.
     */
    val OBSERVATION = PutReferenceSQLiteTypeMapping<Observation, ObservationTable.Companion>(ObservationTable,
            { values, table, model, _ ->
                values.putJson(table.USER, model.user)
                // Read back with iso8601 into the creation time. The update time comes from the
                // shared updatedAt() helper, not from a column this writer sets.
                values.put(table.CREATED_AT, model.createdAt)
                // The project is split into id and name columns, and the reader rebuilds only a
                // MinimalProject from them, so no other project field survives a round trip.
                values.put(table.PROJECT_ID, model.project.id)
                values.put(table.PROJECT_NAME, model.project.name)
                // When read back, CATEGORY_ID fills the second Category argument, the slot
                // CATEGORY's reader fills from externalId(). The first slot is left null, active
                // is true and there is no update time, so only the id and name survive.
                values.put(table.CATEGORY_ID, model.category.id)
                values.put(table.CATEGORY_NAME, model.category.name)
                // Read back with string() rather than stringOrNull.
                values.put(table.CLIENT_OBJECT_KEY, model.clientObjectKey)
                // A single synchronised flag for the observation, read back with booleanSafe.
                // Answers keep per-user flags instead.
                values.put(table.SYNCHRONIZED, model.synchronised)
                values.put(table.TEMPORARY, model.temporary)
                // This location layout is shared by answers, images and toolbox talks. The model's
                // locationRadius is stored in LOCATION_ACCURACY, and all four values come back
                // through doubleOrNull.
                values.put(table.LAT, model.lat)
                values.put(table.LNG, model.lng)
                values.put(table.LOCATION_ACCURACY, model.locationRadius)
                values.put(table.LOCATION_AGE, model.locationAge)
                // Question ids. A null result from longList reads back as an empty list.
                values.put(table.QUESTIONS, model.questions)
                // DELETED comes from CommonColumns, not the table companion, and is read back
                // through the shared deleted() helper.
                values.put(CommonColumns.DELETED, model.deleted)
                // Stored as JSON. A row without metadata reads back as an empty mutable map, so
                // callers can add entries without a null check.
                values.putJson(table.METADATA, model.metadata)
            },
            { table, cursor, id ->
                Observation(
                        id,
                        cursor.externalId(),
                        cursor.dirty(),
                        cursor.jsonOrNull(table.USER, Author::class.java),
                        cursor.iso8601(table.CREATED_AT),
                        cursor.updatedAt(),
                        MinimalProject(cursor.long(table.PROJECT_ID), cursor.string(table.PROJECT_NAME)),
                        Category(null, cursor.longOrNull(table.CATEGORY_ID), true, null, cursor.string(table.CATEGORY_NAME)),
                        cursor.string(table.CLIENT_OBJECT_KEY),
                        cursor.booleanSafe(table.SYNCHRONIZED),
                        cursor.doubleOrNull(table.LAT),
                        cursor.doubleOrNull(table.LNG),
                        cursor.doubleOrNull(table.LOCATION_ACCURACY),
                        cursor.doubleOrNull(table.LOCATION_AGE),
                        cursor.longList(table.QUESTIONS) ?: emptyList(),
                        temporary = cursor.booleanSafe(table.TEMPORARY),
                        deleted = cursor.deleted(),
                        metadata = cursor.jsonOrNull(table.METADATA, METADATA_TYPE) ?: mutableMapOf()
                )
            })

    /**
     * The answer's assignees, notes, actions, photos and observed parties live in their own
     * tables and are linked to it by the use cases that need them; the row keeps the answer
     * itself and the users' synchronised flags.
     */
    val ANSWER = PutReferenceSQLiteTypeMapping<Answer, AnswerTable.Companion>(AnswerTable,
            { values, table, model, _ ->
                values.put(table.USER, model.user)
                // Both the observation's external id and local id are kept. The reader returns the
                // local one as the sixth argument and the external one as externalObservationId.
                values.put(table.EXTERNAL_OBSERVATION_ID, model.externalObservationId)
                values.put(table.OBSERVATION_ID, model.observationId)
                // Stored by its dbValue and rebuilt with AnswerValue.fromDbValue, so changing a
                // dbValue breaks the reading of rows already stored.
                values.put(table.ANSWER, model.answer.dbValue)
                values.put(table.SET_ID, model.setId)
                // Severity is stored as a number and read back with int().
                values.put(table.SEVERITY, model.severity)
                // The model's externalQuestionId goes into QUESTION_ID, so an answer row refers to
                // its question by the external id.
                values.put(table.QUESTION_ID, model.externalQuestionId)
                values.put(table.REFERENCE, model.reference)
                // assignedTo is stored as text and read back with stringOrNull.
                values.put(table.ASSIGNED_TO, model.assignedTo)
                // The users' flags go to the column named SYNCHRONIZED as JSON and come back as
                // List<Synchronised>, or an empty list when absent.
                values.putJson(table.SYNCHRONIZED, model.synchFlags)
                // Read back with string(), so every answer row is expected to carry a client
                // object key.
                values.put(table.CLIENT_OBJECT_KEY, model.clientObjectKey)
                // Same location layout as the observation row.
                values.put(table.LAT, model.lat)
                values.put(table.LNG, model.lng)
                values.put(table.LOCATION_ACCURACY, model.locationRadius)
                values.put(table.LOCATION_AGE, model.locationAge)
                values.putJson(table.METADATA, model.metadata)
                values.put(table.LAST_ANSWER_CHANGED, model.lastAnswerChanged)
            },
            { table, cursor, id ->
                Answer(
                        id,
                        cursor.externalId(),
                        cursor.longOrNull(table.USER),
                        cursor.dirty(),
                        AnswerValue.fromDbValue(cursor.string(table.ANSWER)),
                        cursor.longOrNull(table.OBSERVATION_ID),
                        cursor.int(table.SEVERITY),
                        cursor.long(table.QUESTION_ID),
                        cursor.long(table.SET_ID),
                        cursor.stringOrNull(table.REFERENCE),
                        cursor.string(table.CLIENT_OBJECT_KEY),
                        cursor.doubleOrNull(table.LAT),
                        cursor.doubleOrNull(table.LNG),
                        cursor.doubleOrNull(table.LOCATION_ACCURACY),
                        cursor.doubleOrNull(table.LOCATION_AGE),
                        externalObservationId = cursor.longOrNull(table.EXTERNAL_OBSERVATION_ID),
                        assignedTo = cursor.stringOrNull(table.ASSIGNED_TO),
                        synchFlags = cursor.jsonOrNull(table.SYNCHRONIZED, object : TypeToken<List<Synchronised>>() {}.type)
                                ?: listOf(),
                        updatedAt = cursor.updatedAt(),
                        metadata = cursor.jsonOrNull(table.METADATA, METADATA_TYPE) ?: mutableMapOf(),
                        lastAnswerChanged = cursor.booleanSafe(table.LAST_ANSWER_CHANGED)
                )
            })

    /**
     * One table holds images of every owner. OWNER_ID with OWNER_TYPE tells what each image
     * belongs to; the type is stored by dbValue and rebuilt with ImageOwnerType.fromDbValue.
     */
    val IMAGE = PutReferenceSQLiteTypeMapping<Image, ImageTable.Companion>(ImageTable,
            { values, table, model, _ ->
                values.put(table.IS_VISIBLE, model.isVisible)
                // Author and external contact are stored as JSON objects and read back with
                // jsonOrNull, so either may be null.
                values.putJson(table.USER, model.user)
                values.putJson(table.EXTERNAL_CONTACT, model.externalContact)
                // A null OWNER_ID reads back as null through longOrNull, while OWNER_TYPE is read
                // with string() and has to be present.
                values.put(table.OWNER_ID, model.ownerId)
                values.put(table.OWNER_TYPE, model.ownerType.dbValue)
                // URL and FILENAME are written together but read into different constructor
                // positions, URL ninth and FILENAME second to last. Any change to the Image
                // constructor must keep both sides in step.
                values.put(table.URL, model.url)
                values.put(table.FILENAME, model.filename)
                values.put(table.LAT, model.lat)
                values.put(table.LNG, model.lng)
                values.put(table.LOCATION_ACCURACY, model.locationRadius)
                values.put(table.LOCATION_AGE, model.locationAge)
                values.put(table.UPLOAD_AT, model.uploadedAt)
                // IS_DELETED is this table's own column, separate from CommonColumns.DELETED, and
                // is read with booleanOrNull.
                values.put(table.IS_DELETED, model.isDeleted)
                values.putJson(table.METADATA, model.metadata)
            },
            { table, cursor, id ->
                Image(
                        id,
                        cursor.externalId(),
                        cursor.dirty(),
                        cursor.booleanOrNull(table.IS_VISIBLE),
                        cursor.jsonOrNull(table.USER, Author::class.java),
                        cursor.jsonOrNull(table.EXTERNAL_CONTACT, ExternalContact::class.java),
                        cursor.longOrNull(table.OWNER_ID),
                        ImageOwnerType.fromDbValue(cursor.string(table.OWNER_TYPE)),
                        cursor.stringOrNull(table.URL),
                        cursor.doubleOrNull(table.LAT),
                        cursor.doubleOrNull(table.LNG),
                        cursor.doubleOrNull(table.LOCATION_ACCURACY),
                        cursor.doubleOrNull(table.LOCATION_AGE),
                        cursor.iso8601(table.UPLOAD_AT),
                        cursor.booleanOrNull(table.IS_DELETED),
                        cursor.stringOrNull(table.FILENAME),
                        cursor.jsonOrNull(table.METADATA, METADATA_TYPE) ?: mutableMapOf()
                )
            })

    val FILE_ATTACHMENT = PutReferenceSQLiteTypeMapping(FileAttachmentTable, FileAttachmentWriter, FileAttachmentReader)

    val SIGNATURE = PutReferenceSQLiteTypeMapping(SignatureTable, SignatureWriter, SignatureReader)

    val SKETCH = PutReferenceSQLiteTypeMapping(SketchTable, SketchWriter, SketchReader)

    val PROCEDURE = PutReferenceSQLiteTypeMapping(ProcedureTable, ProcedureToValues, ProcedureFromCursor)

    val PROCESS_FLOW = PutReferenceSQLiteTypeMapping(ProcessFlowTable, ProcessFlowToValues, ProcessFlowFromCursor)

    val SAFETY_DATA_SHEET = PutReferenceSQLiteTypeMapping(SafetyDataSheetTable, SafetyDataSheetWriter, SafetyDataSheetMapper)

    /**
     * Reads the note columns (TextModelCompanion) into Note, ToolboxNote or ObservationNote, whose
     * primary constructors take them in the same order.
     */
    private fun <T> noteFromCursor(create: (Long?, Long?, Long?, Boolean?, ExternalContact?, Author?, Long?, Long?, Boolean,
                                           ISO8601Date?, ISO8601Date?, String, MutableMap<String, MetaInfo>?) -> T)
            : (TextModelCompanion, Cursor, Long?) -> T = { table, cursor, id ->
        create(
                id,
                cursor.externalId(),
                cursor.dirty(),
                cursor.booleanOrNull(table.IS_VISIBLE),
                cursor.jsonOrNull(table.EXTERNAL_CONTACT, ExternalContact::class.java),
                cursor.jsonOrNull(table.USER, Author::class.java),
                cursor.longOrNull(table.ANSWER_ID),
                cursor.longOrNull(table.EXTERNAL_ANSWER_ID),
                cursor.deleted(),
                cursor.iso8601(table.UPDATED_AT),
                cursor.iso8601(table.CREATED_AT),
                cursor.string(table.TEXT),
                cursor.jsonOrNull(table.METADATA, METADATA_TYPE) ?: mutableMapOf()
        )
    }

    /**
     * The reader is noteFromCursor bound to Note's constructor. That only type-checks because
     * NoteTable.Companion is accepted where a TextModelCompanion is expected, so it must offer the
     * note columns noteFromCursor reads.
     */
    val NOTE = PutReferenceSQLiteTypeMapping<Note, NoteTable.Companion>(NoteTable,
            NoteToContentValues, noteFromCursor(::Note))

    /**
     * Toolbox notes use the note columns: answerId holds the talk's local id and EXTERNAL_ANSWER_ID
     * its server id.
     */
    val TOOLBOX_NOTE = PutReferenceSQLiteTypeMapping<ToolboxNote, ToolboxNoteTable.Companion>(ToolboxNoteTable,
            { values, table, model, _ ->
                model.externalContact?.let { values.putJson(table.EXTERNAL_CONTACT, it) }
                values.put(table.IS_VISIBLE, model.isVisible)
                // A null author, like a null external contact, is left out of the ContentValues
                // instead of being put as null.
                model.author?.let { values.putJson(table.USER, it) }
                model.answerId?.let { values.put(table.ANSWER_ID, it) }
                model.externalAnswerId?.let { values.put(table.EXTERNAL_ANSWER_ID, it) }
                values.put(table.TEXT, model.text)
                // noteFromCursor reads both dates back with iso8601, passing the update time
                // before the creation time.
                model.createdAt?.let { values.put(table.CREATED_AT, it) }
                model.updatedAt?.let { values.put(table.UPDATED_AT, it) }
                values.putJson(table.METADATA, model.metadata)
            },
            noteFromCursor(::ToolboxNote))

    /**
     * Observation notes use the note columns: answerId holds the observation's local id and
     * EXTERNAL_ANSWER_ID its server id.
     */
    val OBSERVATION_NOTE = PutReferenceSQLiteTypeMapping<ObservationNote, ObservationNoteTable.Companion>(ObservationNoteTable,
            { values, table, model, _ ->
                model.externalContact?.let { values.putJson(table.EXTERNAL_CONTACT, it) }
                // Same rules as the toolbox note writer: null optional fields are left out of the
                // ContentValues.
                values.put(table.IS_VISIBLE, model.isVisible)
                model.author?.let { values.putJson(table.USER, it) }
                model.answerId?.let { values.put(table.ANSWER_ID, it) }
                // Stored in the column ToolboxNote fills from externalAnswerId, and read back by
                // noteFromCursor in that same eighth position.
                model.externalObservationId?.let { values.put(table.EXTERNAL_ANSWER_ID, it) }
                values.put(table.TEXT, model.text)
                model.createdAt?.let { values.put(table.CREATED_AT, it) }
                model.updatedAt?.let { values.put(table.UPDATED_AT, it) }
                values.putJson(table.METADATA, model.metadata)
            },
            noteFromCursor(::ObservationNote))

    /**
     * The writer never sets the external id or update time the reader fetches. ROLE is the only
     * text column read as nullable.
     */
    val INTERNAL_USER = PutReferenceSQLiteTypeMapping<InternalUser, InternalUserTable.Companion>(InternalUserTable,
            { values, table, model, _ ->
                values.put(table.IS_ACTIVE, model.isActive)
                // The user name, names, email and company are read with string(), so each row is
                // expected to carry them.
                values.put(table.USER_NAME, model.username)
                values.put(table.FIRST_NAME, model.firstName)
                values.put(table.LAST_NAME, model.lastName)
                values.put(table.EMAIL, model.email)
                values.put(table.ROLE, model.role)
                values.put(table.COMPANY, model.companyName)
            },
            { table, cursor, id ->
                InternalUser(
                        id,
                        cursor.externalId(),
                        cursor.boolean(table.IS_ACTIVE),
                        cursor.updatedAt(),
                        cursor.string(table.USER_NAME),
                        cursor.string(table.FIRST_NAME),
                        cursor.string(table.LAST_NAME),
                        cursor.string(table.EMAIL),
                        cursor.stringOrNull(table.ROLE),
                        cursor.string(table.COMPANY)
                )
            })

    val CORRECTIVE_ACTION = PutReferenceSQLiteTypeMapping(CorrectiveActionTable, CorrectiveActionContentValuesMapping, CorrectiveActionCursorMapping)

    /**
     * FIELDS is the only column here parsed with json() rather than jsonOrNull, straight into
     * List<FormField> with no empty-list fallback.
     */
    val FORM = PutReferenceSQLiteTypeMapping<Form, FormTable.Companion>(FormTable,
            FormWriter,
            { table, cursor, id ->
                Form(
                        id,
                        cursor.externalId(),
                        cursor.active(),
                        cursor.updatedAt(),
                        cursor.deleted(),
                        cursor.string(table.NAME),
                        cursor.json(table.FIELDS, object : TypeToken<List<FormField>>() {}.type)
                )
            })

    val REPORT = PutReferenceSQLiteTypeMapping(ReportTable, ReportContentValuesWriter, ReportCursorReader)

    val REPORT_FIELD = PutReferenceSQLiteTypeMapping(ReportFieldTable, ReportFieldContentValuesWriter, ReportFieldMapper)

    /**
     * externalAnswerId is stored under ANSWER_ID, so issues refer to answers by their external id.
     * IssueFromCursor reads the rows back.
     */
    val ISSUE = PutReferenceSQLiteTypeMapping<Issue, IssueTable.Companion>(IssueTable,
            { values, table, model, _ ->
                values.put(table.ANSWER_ID, model.externalAnswerId)
                // Besides the answer id, the creation and resolution times are the only issue
                // fields this writer sets.
                values.put(table.CREATED_AT, model.createdAt)
                values.put(table.RESOLVED_AT, model.resolvedAt)
            },
            IssueFromCursor)

    val EMPLOYEE = PutReferenceSQLiteTypeMapping(EmployeeTable, EmployeeContentValuesMapping, EmployeeCursorMapping)

    /**
     * The five text columns are written in the order the reader passes them to ToolboxTopic. They
     * come after active, deleted and update time, none of which this writer sets.
     */
    val TOOLBOX_TOPIC = PutReferenceSQLiteTypeMapping<ToolboxTopic, ToolboxTopicTable.Companion>(ToolboxTopicTable,
            { values, table, model, _ ->
                values.put(table.NAME, model.name)
                values.put(table.SUMMARY, model.summary)
                values.put(table.IMPORTANCE, model.importance)
                values.put(table.CONSIDER, model.consider)
                values.put(table.DISCUSSION, model.discussion)
            },
            { table, cursor, id ->
                ToolboxTopic(
                        id,
                        cursor.externalId(),
                        cursor.active(),
                        cursor.deleted(),
                        cursor.updatedAt(),
                        cursor.string(table.NAME),
                        cursor.string(table.SUMMARY),
                        cursor.string(table.IMPORTANCE),
                        cursor.string(table.CONSIDER),
                        cursor.string(table.DISCUSSION)
                )
            })

    /**
     * Notes, photos and signatures of a talk live in their own tables.
     */
    val TOOLBOX_TALK = PutReferenceSQLiteTypeMapping<ToolboxTalk, ToolboxTalkTable.Companion>(ToolboxTalkTable,
            { values, table, model, _ ->
                values.put(table.CLIENT_OBJECT_KEY, model.clientObjectKey)
                // Read back with iso8601 and !!, so a row whose creation date reads as null makes
                // the reader throw. START_DATE below has the same rule.
                values.put(table.CREATED_DATE, model.createdAt)
                values.put(table.START_DATE, model.startDate)
                // END_DATE is the one talk date read without !!, so it may be null.
                values.put(table.END_DATE, model.endDate)
                // Project, topic and user are kept by external id and read back with long().
                values.put(table.PROJECT_ID, model.externalProjectId)
                values.put(table.TOPIC_ID, model.externalTopicId)
                values.put(table.USER_ID, model.externalUserId)
                values.put(table.TEMPORARY, model.temporary)
                // Same location layout as the observation row.
                values.put(table.LAT, model.lat)
                values.put(table.LNG, model.lng)
                values.put(table.LOCATION_ACCURACY, model.locationRadius)
                values.put(table.LOCATION_AGE, model.locationAge)
                // The talk's own synchronised flag, a single value read with booleanSafe, unlike
                // the answer's JSON list in the column of the same name.
                values.put(table.SYNCHRONIZED, model.synchronised)
                values.putJson(table.METADATA, model.metadata)
            },
            { table, cursor, id ->
                ToolboxTalk(
                        id,
                        cursor.externalId(),
                        cursor.dirty(),
                        cursor.deleted(),
                        cursor.iso8601(table.CREATED_DATE)!!,
                        cursor.updatedAt(),
                        cursor.iso8601(table.START_DATE)!!,
                        cursor.iso8601(table.END_DATE),
                        cursor.string(table.CLIENT_OBJECT_KEY),
                        cursor.long(table.PROJECT_ID),
                        cursor.long(table.TOPIC_ID),
                        cursor.long(table.USER_ID),
                        cursor.booleanSafe(table.SYNCHRONIZED),
                        cursor.doubleOrNull(table.LAT),
                        cursor.doubleOrNull(table.LNG),
                        cursor.doubleOrNull(table.LOCATION_ACCURACY),
                        cursor.doubleOrNull(table.LOCATION_AGE),
                        temporary = cursor.booleanSafe(table.TEMPORARY),
                        metadata = cursor.jsonOrNull(table.METADATA, METADATA_TYPE) ?: mutableMapOf()
                )
            })

    /**
     * Synchronization comes from the sync helper package, not the model package, but is stored
     * like the rest.
     */
    val SYNCHRONIZATION = PutReferenceSQLiteTypeMapping(SynchronizationTable, SynchronizationWriter, SynchronizationReader)

    /**
     * CREATED_DATE is unwrapped with !! on read, so every row must carry it.
     */
    val IN_ASSIGNEE_2_ANSWER = PutReferenceSQLiteTypeMapping<InAssignee2Answer, InAssignee2AnswerTable.Companion>(InAssignee2AnswerTable,
            { values, table, model, _ ->
                values.put(table.CREATED_DATE, model.createdAt)
                // The model's user is stored as ASSIGNEE_ID.
                values.put(table.ASSIGNEE_ID, model.user)
                // The answer's local id goes into LOCAL_ANSWER_ID and its external id into
                // ANSWER_ID. Either may read back as null through longOrNull.
                values.put(table.LOCAL_ANSWER_ID, model.localAnswerId)
                values.put(table.ANSWER_ID, model.answerId)
                values.putJson(table.METADATA, model.metadata)
            },
            { table, cursor, id ->
                InAssignee2Answer(
                        id,
                        cursor.externalId(),
                        cursor.dirty(),
                        cursor.iso8601(table.CREATED_DATE)!!,
                        cursor.deleted(),
                        cursor.longOrNull(table.ASSIGNEE_ID),
                        cursor.longOrNull(table.LOCAL_ANSWER_ID),
                        cursor.longOrNull(table.ANSWER_ID),
                        cursor.jsonOrNull(table.METADATA, METADATA_TYPE) ?: mutableMapOf()
                )
            })

    val EX_ASSIGNEE_2_ANSWER = PutReferenceSQLiteTypeMapping(ExAssignee2AnswerTable, ExAssigneeAnswerWriter, ExAssigneeAnswerReader)

    val EXTERNAL_USER = PutReferenceSQLiteTypeMapping(ExternalUserTable, ExternalContactContentValuesMapping, ExternalContactCursorMapping)

    val REPORT_FIELD_2_MULTI_ANSWER = PutReferenceSQLiteTypeMapping(ReportField2MultiAnswerTable, ReportFieldMultiAnswerWriter, ReportFieldMultiAnswerMapper)

    /**
     * The writer puts the name, user, creation time and metadata. PartyObservedFromCursor reads
     * the rows back.
     */
    val PARTY_OBSERVED = PutReferenceSQLiteTypeMapping<PartyObserved, PartyObservedTable.Companion>(PartyObservedTable,
            { values, table, model, _ ->
                values.put(table.NAME, model.name)
                // The user goes into USER with the plain put overload, unlike the JSON Author
                // stored by images and notes.
                values.put(table.USER, model.user)
                values.put(table.CREATED_AT, model.createdAt)
                values.putJson(table.METADATA, model.metadata)
            },
            PartyObservedFromCursor)

    val PARTY_OBSERVED_ANSWER = PutReferenceSQLiteTypeMapping(PartyObservedAnswerTable, PartyObservedAnswerToValues, PartyObservedAnswerFromCursor)

    val TIME_CARD = PutReferenceSQLiteTypeMapping(TimeCardTable, TimeCardWriter, TimeCardReader)

    /**
     * One model class, the table that holds it and its mapping.
     */
    class ObjectMappingSet<T : Any>(val cls: Class<T>, val table: TableCompanion, val mapping: SQLiteTypeMapping<T>) {

        // Lookups scan ALL in order and take the first match, so if a class or table appeared
        // twice, the earlier entry would win.
        companion object {
            /**
             * Every mapped class, one per table; the sets are typed by Any because each is
             * registered and looked up by its runtime class.
             */
            val ALL: List<ObjectMappingSet<Any>> = listOf(
                    entry(SafetyTopic::class.java, NewsTable, NEWS),
                    entry(Project::class.java, ProjectTable, PROJECT),
                    entry(Category::class.java, CategoryTable, CATEGORY),
                    entry(Cabinet::class.java, CabinetTable, CABINET),
                    entry(CabinetFile::class.java, FileTable, FILE),
                    entry(Lesson::class.java, LessonTable, LESSON),
                    entry(Question::class.java, QuestionTable, QUESTION),
                    entry(Observation::class.java, ObservationTable, OBSERVATION),
                    entry(Answer::class.java, AnswerTable, ANSWER),
                    entry(Image::class.java, ImageTable, IMAGE),
                    entry(FileAttachment::class.java, FileAttachmentTable, FILE_ATTACHMENT),
                    entry(Signature::class.java, SignatureTable, SIGNATURE),
                    entry(Sketch::class.java, SketchTable, SKETCH),
                    entry(Procedure::class.java, ProcedureTable, PROCEDURE),
                    entry(ProcessFlow::class.java, ProcessFlowTable, PROCESS_FLOW),
                    entry(SafetyDataSheet::class.java, SafetyDataSheetTable, SAFETY_DATA_SHEET),
                    entry(Note::class.java, NoteTable, NOTE),
                    entry(ToolboxNote::class.java, ToolboxNoteTable, TOOLBOX_NOTE),
                    entry(ObservationNote::class.java, ObservationNoteTable, OBSERVATION_NOTE),
                    entry(InternalUser::class.java, InternalUserTable, INTERNAL_USER),
                    entry(CorrectiveAction::class.java, CorrectiveActionTable, CORRECTIVE_ACTION),
                    entry(Form::class.java, FormTable, FORM),
                    entry(Report::class.java, ReportTable, REPORT),
                    entry(ReportField::class.java, ReportFieldTable, REPORT_FIELD),
                    entry(Issue::class.java, IssueTable, ISSUE),
                    entry(Employee::class.java, EmployeeTable, EMPLOYEE),
                    entry(ToolboxTopic::class.java, ToolboxTopicTable, TOOLBOX_TOPIC),
                    entry(ToolboxTalk::class.java, ToolboxTalkTable, TOOLBOX_TALK),
                    entry(Synchronization::class.java, SynchronizationTable, SYNCHRONIZATION),
                    entry(InAssignee2Answer::class.java, InAssignee2AnswerTable, IN_ASSIGNEE_2_ANSWER),
                    entry(ExAssignee2Answer::class.java, ExAssignee2AnswerTable, EX_ASSIGNEE_2_ANSWER),
                    entry(ExternalUser::class.java, ExternalUserTable, EXTERNAL_USER),
                    entry(ReportField2MultiAnswer::class.java, ReportField2MultiAnswerTable, REPORT_FIELD_2_MULTI_ANSWER),
                    entry(PartyObserved::class.java, PartyObservedTable, PARTY_OBSERVED),
                    entry(PartyObservedAnswer::class.java, PartyObservedAnswerTable, PARTY_OBSERVED_ANSWER),
                    entry(TimeCard::class.java, TimeCardTable, TIME_CARD)
            )

            /**
             * Classes that only write into another class's table and are never read back.
             */
            val ALL_PROXY: List<Pair<Class<Any>, SQLiteTypeMapping<Any>>> = listOf(
                    proxy(ClientAppQuestion::class.java, CLIENT_APP_QUESTION)
            )

            /**
             * Throws NoSuchElementException for a table no class is mapped to.
             */
            fun mappingFor(table: TableCompanion): ObjectMappingSet<Any> = ALL.first { it.table === table }

            /**
             * Matches by class equality, so a subclass of a mapped model is not found and first()
             * throws NoSuchElementException.
             */
            fun mappingFor(cls: Class<*>): ObjectMappingSet<Any> = ALL.first { it.cls == cls }

            /**
             * The cast is unchecked and erased at runtime. It lets every set share one list type,
             * so a set must only be given models of its own cls.
             */
            @Suppress("UNCHECKED_CAST")
            private fun <T : Any> entry(cls: Class<T>, table: TableCompanion, mapping: SQLiteTypeMapping<T>) =
                    ObjectMappingSet(cls, table, mapping) as ObjectMappingSet<Any>

            /**
             * Same unchecked cast for proxies, which keep no table because they only write into
             * the table of another class.
             */
            @Suppress("UNCHECKED_CAST")
            private fun <T : Any> proxy(cls: Class<T>, mapping: SQLiteTypeMapping<T>) =
                    Pair(cls as Class<Any>, mapping as SQLiteTypeMapping<Any>)
        }
    }
}
