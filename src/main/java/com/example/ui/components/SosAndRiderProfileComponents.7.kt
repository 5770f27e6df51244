package com.example.ui.components

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.cloud.DeliveryProofAndGpsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers that read and write the SOS trigger button state, and the callbacks for its
// permission result, its alert dispatch and its tap handling.
private fun readAllAlerts(allAlerts: State<List<SosSupportAlert>>) =
    allAlerts.value

private fun readLastSingleTapEpochMs(lastSingleTapEpochMs: MutableLongState): Long =
    lastSingleTapEpochMs.longValue

private fun writeLastSingleTapEpochMs(lastSingleTapEpochMs: MutableLongState, epochMs: Long) {
    lastSingleTapEpochMs.longValue = epochMs
}

private fun readShowHintState(showHoldOrDoubleTapHint: MutableState<Boolean>): Boolean =
    showHoldOrDoubleTapHint.value

private fun writeShowHintState(showHoldOrDoubleTapHint: MutableState<Boolean>, show: Boolean) {
    showHoldOrDoubleTapHint.value = show
}

private fun readPendingAlertId(pendingAlertIdForPermission: MutableState<String?>) =
    pendingAlertIdForPermission.value

private fun writePendingAlertId(pendingAlertIdForPermission: MutableState<String?>, alertId: String?) {
    pendingAlertIdForPermission.value = alertId
}

fun onLocationPermissionResult(
    scope: CoroutineScope,
    pendingAlertIdForPermission: MutableState<String?>,
    context: Context,
    perms: Map<String, Boolean>
) {
    // Either fine or coarse location is enough.
    val granted = perms[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
        perms[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    val targetAlertId = readPendingAlertId(pendingAlertIdForPermission)
    // If permission is denied or no alert is pending, nothing more is sent.
    if (granted && targetAlertId != null) {
        scope.launch {
            sendSosWithLocation(context = context, alertId = targetAlertId)
        }
    }
}

fun dispatchSosAlert(
    context: Context,
    orderId: String?,
    reporterRole: String?,
    reporterName: String?,
    fallbackGpsCoordinates: String?,
    routeSummary: String?,
    onSosDispatched: ((SosSupportAlert) -> Unit)?,
    scope: CoroutineScope,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    showHoldOrDoubleTapHint: MutableState<Boolean>,
    pendingAlertIdForPermission: MutableState<String?>
): Any {
    writeShowHintState(showHoldOrDoubleTapHint, false)
    val createdAlert = SosSafetySupportManager.triggerSosAlert(
        context = context,
        orderId = orderId,
        reporterRole = reporterRole,
        reporterName = reporterName,
        gpsCoordinates = fallbackGpsCoordinates,
        routeSummary = routeSummary
    )
    // Stored before the permission request so the result callback knows which alert to send with
    // location.
    writePendingAlertId(pendingAlertIdForPermission, createdAlert.alertId)
    onSosDispatched?.invoke(createdAlert)
    // Returns the launched Job when permission is already held, otherwise Unit.
    return if (DeliveryProofAndGpsManager.hasLocationPermission(context)) {
        scope.launch { fireSosNowWithLocation(context = context, alert = createdAlert) }
    } else {
        locationPermissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
        Unit
    }
}

private fun handleSafetyButtonTap(
    fireSosNow: () -> Unit,
    lastSingleTapEpochMs: MutableLongState,
    showHoldOrDoubleTapHint: MutableState<Boolean>
) {
    val nowMs = System.currentTimeMillis()
    // A tap counts as the second of a pair when it lands within 2,500 ms of the stored tap. For
    // example, taps at 10,000 and 12,000 ms differ by 2,000 and fire. When the stored value is 0,
    // the gap is the whole epoch, so the tap is always a first tap.
    val isDoubleTap = nowMs - readLastSingleTapEpochMs(lastSingleTapEpochMs) <= 2_500L
    if (isDoubleTap) {
        // Clearing to 0 makes a third quick tap start a new pair instead of firing again.
        writeLastSingleTapEpochMs(lastSingleTapEpochMs, 0L)
        fireSosNow()
    } else {
        writeLastSingleTapEpochMs(lastSingleTapEpochMs, nowMs)
        writeShowHintState(showHoldOrDoubleTapHint, true)
    }
}

private fun onHoldFireSos(
    fireSosNow: () -> Unit,
    lastSingleTapEpochMs: MutableLongState
) {
    // Resetting here keeps a tap right after a hold from pairing with an older tap.
    writeLastSingleTapEpochMs(lastSingleTapEpochMs, 0L)
    fireSosNow()
}

private fun onDoubleTapFireSos(
    fireSosNow: () -> Unit,
    lastSingleTapEpochMs: MutableLongState
) {
    writeLastSingleTapEpochMs(lastSingleTapEpochMs, 0L)
    fireSosNow()
}
