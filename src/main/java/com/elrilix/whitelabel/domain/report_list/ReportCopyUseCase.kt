package com.elrilix.whitelabel.domain.report_list

import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.FileAttachmentTable
import com.elrilix.whitelabel.db.ImageTable
import com.elrilix.whitelabel.db.ReportFieldTable
import com.elrilix.whitelabel.db.SignatureTable
import com.elrilix.whitelabel.db.SketchTable
import com.elrilix.whitelabel.domain.base.BaseUseCaseWithResult
import com.elrilix.whitelabel.domain.form.LinkMultiAnswerToReportFieldsUseCase
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.DbModel
import com.elrilix.whitelabel.model.FileAttachment
import com.elrilix.whitelabel.model.FileAttachmentOwnerType
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.SignatureOwnerType
import com.elrilix.whitelabel.model.Sketch
import com.elrilix.whitelabel.model.SketchOwnerType
import com.elrilix.whitelabel.util.uniqueClientKey
import com.pushtorefresh.storio.sqlite.StorIOSQLite

/**
 * Stores a copy of the report and of its fields (with their chosen multi answers) as a new report
 * created now, that the server has not seen: no server ids, a new client key, not temporary, and
 * every row dirty, so the sync engine posts the report and then its fields like any new report.
 * Its finish alert is not sent until the copy itself is finished. Each field's photos, map
 * snapshot, files, signatures and sketches are copied as new dirty rows whose image or file is
 * "copy:<server id>" of the original's, which the sync engine has the server duplicate (an item
 * not uploaded yet keeps its local file). Returns the stored copy.
 */
class ReportCopyUseCase(val db: StorIOSQLite,
                        val dbMetadata: DbMetadataHelper,
                        val report: Report) : BaseUseCaseWithResult<Report>() {

    override fun run(): Report {
        // Fields are matched by both the local and the server report id.
        val fields = db.getListBlocking(ReportField::class.java, ReportFieldTable.reportQuery(report._id, report.id))
        // Fills each field's multiAnswers, which are read below; copying before this would drop
        // the chosen answers.
        LinkMultiAnswerToReportFieldsUseCase(db, fields).run()

        // The clock corrected by the server offset, as for a report created on the form screen.
        val now = System.currentTimeMillis() + dbMetadata.currentOffsetFromManager
        // Unlike createdAt, this uses the device clock without the offset; every copied row shares
        // this one value.
        val dirtyAt = System.currentTimeMillis()
        val copy = report.copy(
                _id = null,
                id = null,
                dirtyAt = dirtyAt,
                createdAt = ISO8601Date(now),
                updatedAt = null,
                clientObjectKey = uniqueClientKey(),
                temporary = false,
                synchronised = false,
                metadata = mutableMapOf(),
                requiredAlert = false,
                isNew = true)
        // Stored first, so the new _id that the put writes back can serve as the fields' reportId.
        dbMetadata.putBlocking(copy)

        // multiAnswers are emptied because the chosen answers are stored below as separate link
        // rows; externalReportId is null because the copy has no server id yet.
        val fieldCopies = fields.map { field ->
            field.copy(
                    _id = null,
                    id = null,
                    dirtyAt = dirtyAt,
                    reportId = copy._id,
                    externalReportId = null,
                    updatedAt = null,
                    multiAnswers = emptyList(),
                    metadata = mutableMapOf())
        }
        // Storing fills each field copy's _id, which the link rows and attachments below point at.
        dbMetadata.putListBlocking(fieldCopies)

        // zip pairs each original with its copy by position, since map keeps the order; deleted
        // links are not copied.
        val multiAnswerCopies = fields.zip(fieldCopies).flatMap { (field, fieldCopy) ->
            field.multiAnswers.orEmpty()
                    .filter { !it.isDeleted }
                    .map { ReportField2MultiAnswer(it.multiAnswerId, fieldCopy._id, null).apply { this.dirtyAt = dirtyAt } }
        }
        // Skipped when no field has a chosen answer, so no empty list is put.
        if (multiAnswerCopies.isNotEmpty()) {
            dbMetadata.putListBlocking(multiAnswerCopies)
        }

        fields.zip(fieldCopies).forEach { (field, fieldCopy) ->
            for (type in listOf(ImageOwnerType.REPORT_FIELD, ImageOwnerType.MAP_SNAPSHOT)) {
                // A field read from the table has its local _id.
                db.getListBlocking(Image::class.java, ImageTable.ownerQueryIgnoreDeleted(type, field._id!!))
                        .forEach { copyImage(it, fieldCopy._id, dirtyAt) }
            }
            db.getListBlocking(FileAttachment::class.java, FileAttachmentTable.ownerQueryIgnoreDeleted(field._id!!, FileAttachmentOwnerType.REPORT_FIELD))
                    .forEach {
                        // An attachment with server id 42 gets path "copy:42"; one not uploaded
                        // yet keeps its local path.
                        dbMetadata.putBlocking(it.copy(_id = null, id = null, dirtyAt = dirtyAt, ownerId = fieldCopy._id,
                                path = it.id?.let { id -> "copy:$id" } ?: it.path, metadata = mutableMapOf()))
                    }
            db.getListBlocking(Signature::class.java, SignatureTable.ownerQueryIgnoreDeleted(SignatureOwnerType.REPORT_FIELD, field._id!!))
                    .forEach {
                        // The image references are cleared because the signature's images are
                        // copied as their own rows by copyWithImages.
                        copyWithImages(it, it.copy(_id = null, id = null, dirtyAt = dirtyAt, ownerId = fieldCopy._id,
                                externalImageId = null, image = null, metadata = linkedMapOf()), ImageOwnerType.SIGNATURE, dirtyAt)
                    }
            db.getListBlocking(Sketch::class.java, SketchTable.ownerQueryIgnoreDeleted(SketchOwnerType.REPORT_FIELD, field._id!!))
                    .forEach {
                        copyWithImages(it, it.copy(_id = null, id = null, dirtyAt = dirtyAt, ownerId = fieldCopy._id,
                                externalImageId = null, image = null, metadata = mutableMapOf()), ImageOwnerType.SKETCH, dirtyAt)
                    }
        }
        // The put has set its _id.
        return copy
    }

    /** Stores a signature's or sketch's copy, then copies of the original's images under it. */
    private fun <T : DbModel> copyWithImages(original: T, copy: T, imageType: ImageOwnerType, dirtyAt: Long) {
        // Stored before its images, so copy._id is set when they are linked to it.
        dbMetadata.putBlocking(copy)
        db.getListBlocking(Image::class.java, ImageTable.ownerQueryIgnoreDeleted(imageType, original._id!!))
                .forEach { copyImage(it, copy._id, dirtyAt) }
    }

    private fun copyImage(image: Image, ownerId: Long?, dirtyAt: Long) {
        // An image with server id 57 gets filename "copy:57"; one not uploaded yet keeps its local
        // file.
        dbMetadata.putBlocking(image.copy(_id = null, id = null, dirtyAt = dirtyAt, ownerId = ownerId,
                filename = image.id?.let { "copy:$it" } ?: image.filename, metadata = mutableMapOf()))
    }
}
