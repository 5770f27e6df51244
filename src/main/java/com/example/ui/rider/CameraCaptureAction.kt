/*
 * Starts a photo capture for one order when invoked as a click handler. It first stores the
 * order's id in shared state, then opens the camera if permission is already granted, or otherwise
 * asks for camera permission.
 */
package com.example.ui.rider

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.data.cloud.DeliveryProofAndGpsManager
import com.example.data.model.CustomerOrder

internal class CameraCaptureAction(
    private val order: CustomerOrder,
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val activePhotoOrderIdState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        activePhotoOrderIdState.value = order.orderId
        if (DeliveryProofAndGpsManager.hasCameraPermission(context)) {
            // The launcher takes no input (its input type is Void?), so null is passed; its result
            // is a Bitmap or null.
            cameraLauncher.launch(null)
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}
