package com.example.security

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Battery Change Broadcast Receiver
 * Refreshes the monitor's battery state on each broadcast unless a simulated override is active.
 */
class RiderBatteryReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
        // A null context cannot read the battery, so the broadcast is dropped; simulated state is
        // left untouched.
        if (ctx != null) {
            if (!RiderBatteryPowerMonitor.powerState.value.isSimulatedOverride) {
                RiderBatteryPowerMonitor.refreshFromSystem(ctx)
            }
        }
    }
}
