/*
 * Animates the Material 3 drawer shut, suspending until the animation ends; call from a coroutine.
 */
package com.example.ui.rider

import androidx.compose.material3.DrawerState

suspend fun closeDrawer9(drawerState: DrawerState) {
    drawerState.close()
}
