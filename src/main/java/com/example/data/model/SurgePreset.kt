/*
 * Lists fixed surge pricing levels, each with a label and a fare multiplier.
 */
package com.example.data.model

enum class SurgePreset(val label: String, val multiplier: Double) {
    NORMAL("Normal (1.0x)", 1.0),
    RAIN_PEAK("Rain / Peak (1.25x)", 1.25),
    HIGH_DEMAND("High Demand (1.5x)", 1.5),
    FESTIVAL_NIGHT("Festival / Night (2.0x)", 2.0)
}
