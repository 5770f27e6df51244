package com.example

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.security.AppPermissionManager
import com.example.security.RuntimePermissionsControlCard

/**
 * Notice above the admin console while location or camera permission is missing, with the
 * permission card's request and settings actions; it hides itself once both are granted.
 */
@Composable
fun AdminLivePermissionsAndTrackingBar() {
    val permissions by AppPermissionManager.permissionsState.collectAsState()
    if (permissions.locationGranted && permissions.cameraGranted) return
    RuntimePermissionsControlCard(
        autoRequestOnLaunch = false,
        testTagPrefix = "admin_live_permissions",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
    )
}
