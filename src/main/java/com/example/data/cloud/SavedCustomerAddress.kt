/*
 * Holds one saved customer address and converts it to and from an org.json JSONObject. toJson
 * writes all nine properties under keys equal to their names, and fromJson reads the same keys
 * back, so a round trip keeps every value except that fromJson trims id, label and areaStreet.
 */
package com.example.data.cloud

import org.json.JSONObject

/**
 * Saved customer address.
 */
data class SavedCustomerAddress(
    val id: String,
    val label: String,
    val houseFlat: String,
    val building: String,
    val areaStreet: String,
    val pinCode: String,
    val landmark: String,
    val lat: Double = 0.0,
    val lng: Double = 0.0
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("id", id)
        json.put("label", label)
        json.put("houseFlat", houseFlat)
        json.put("building", building)
        json.put("areaStreet", areaStreet)
        json.put("pinCode", pinCode)
        json.put("landmark", landmark)
        json.put("lat", lat)
        json.put("lng", lng)
        return json
    }

    companion object {
        // Returns null when id, label or area/street is blank.
        fun fromJson(obj: JSONObject): SavedCustomerAddress? {
            // Missing keys fall back to an empty string, so an absent id and a whitespace-only id
            // are both rejected below.
            val id = obj.optString("id", "").trim()
            val label = obj.optString("label", "").trim()
            val areaStreet = obj.optString("areaStreet", "").trim()
            if (id.isEmpty() || label.isEmpty() || areaStreet.isEmpty()) return null
            // The other text fields stay untrimmed and default to empty, while a missing or
            // non-numeric lat or lng becomes 0.0.
            return SavedCustomerAddress(
                id = id,
                label = label,
                houseFlat = obj.optString("houseFlat", ""),
                building = obj.optString("building", ""),
                areaStreet = areaStreet,
                pinCode = obj.optString("pinCode", ""),
                landmark = obj.optString("landmark", ""),
                lat = obj.optDouble("lat", 0.0),
                lng = obj.optDouble("lng", 0.0)
            )
        }
    }
}
