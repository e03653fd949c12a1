/*
 * Holds the ticket number for the time and material done screen. The number reaches the
 * constructor through a JvmBundle under one private key, so it is written by create and read back
 * in init.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable

class TMTicketsDoneViewModel(bundle: JvmBundle) : ViewModel(bundle) {
    val number = Variable("")

    override var title = "Time and Material"

    init {
        DaggerService.appComponent.inject(this)

        // A missing key leaves the number as an empty string rather than null.
        number.value = bundle.string(TMTicketsDoneViewModel.KEY_TM_TICKET_NUMBER) ?: ""
    }

    // Factory.
    companion object {
        private const val KEY_TM_TICKET_NUMBER = "TMTicketsDoneViewModel.ticketNumber"

        fun create(ticketNumber: String): TMTicketsDoneViewModel {
            val b = JvmBundle()
            b.put(TMTicketsDoneViewModel.KEY_TM_TICKET_NUMBER, ticketNumber)

            return TMTicketsDoneViewModel(b)
        }
    }
}
