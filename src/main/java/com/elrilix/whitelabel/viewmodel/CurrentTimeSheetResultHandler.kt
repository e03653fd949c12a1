/*
 * Handles the current-timesheet result: clears loading even on a null result, stores a non-null
 * sheet in the view model, and fetches the signature image when stage is "s" and a signature
 * exists.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.domain.timesheet.GetSignatureImageUseCase
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.TimeSheet

class CurrentTimeSheetResultHandler(private val viewModel: TimeSheetViewModel) : OnUseCaseResult<TimeSheet> {

    override fun onFinished(output: TimeSheet?) {
        viewModel.loading.value = false
        if(output != null) {
            viewModel.updateCurrentTimeSheet(output)
            if(output.stage.equals("s") && output.signature != null) {
                GetSignatureImageUseCase(viewModel.service).getSignatureImage(output.signature!!, object : OnUseCaseResult<Image> {
                    override fun onFinished(image: Image?) {
                        // An image with a null url is dropped, so signatureImage keeps its
                        // previous value.
                        image?.url?.let {
                            viewModel.signatureImage.value = image
                        }
                    }
                })
            }
        }
    }
}
