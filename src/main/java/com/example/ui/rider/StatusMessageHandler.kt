package com.example.ui.rider

import androidx.compose.runtime.MutableState

/** Shows the given text in the status banner as a non-error message. */
class StatusMessageHandler(
    private val isErrorBanner: MutableState<Boolean>,
    private val statusMessage: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(msg: String) {
        isErrorBanner.value = false
        statusMessage.value = msg
    }
}
