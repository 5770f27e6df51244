/*
 * Animates the Material 3 drawer open, suspending until the animation ends; call from a coroutine.
 */
package com.example.ui.rider

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
