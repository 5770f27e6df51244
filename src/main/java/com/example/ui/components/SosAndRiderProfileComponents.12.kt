package com.example.ui.components

import android.content.Context

// Click action of an alert row in the admin SOS banner: passes the alert to the caller.
private fun alertClickHandler(onAlertClick: (SosSupportAlert) -> Unit, alert: SosSupportAlert) {
    onAlertClick(alert)
}

// Resolve action of an alert row in the admin SOS banner.
private fun resolveAlertHandler(context: Context, alert: SosSupportAlert) {
    // Only the alert's id is sent to the manager, so the resolution is keyed by id.
    SosSafetySupportManager.resolveSosAlert(context, alert.alertId)
}
