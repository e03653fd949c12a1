package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.domain.base.OnUseCaseResult

class SubmitResultHandler(private val viewModel: TimeSheetViewModel) : OnUseCaseResult<Boolean> {

    /**
     * A false or missing result marks the submission as not done.
     */
    override fun onFinished(output: Boolean?) {
        viewModel.submitted.value = output == true
    }
}
