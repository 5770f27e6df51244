/*
 * Vehicle classes from smallest to largest, each with a title, a capacity stored as text rather
 * than a number, and an ETA in minutes.
 */
package com.example.data.model

enum class VehicleType(val title: String, val capacity: String, val etaMinutes: Int) {
    BIKE("Bike", "Up to 10 kg", 12),
    SCOOTER("Scooter", "Up to 20 kg", 15),
    AUTO("Auto", "Up to 50 kg", 20),
    MINI_TRUCK("Mini Truck", "Up to 500 kg", 30),
    BIG_TRUCK("Big Truck", "Up to 2000 kg", 45)
}
