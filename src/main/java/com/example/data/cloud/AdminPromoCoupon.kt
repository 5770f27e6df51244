/*
 * Holds one coupon's discount rule and turns a cart subtotal into a rupee discount.
 * computeDiscountInr weighs a capped percentage against a capped flat amount. toJson and fromJson
 * let a coupon be stored as a JSON object and read back. fromJson trims and uppercases the code,
 * rejects blank codes, and fills any missing field with the same defaults as the constructor.
 */
package com.example.data.cloud

import org.json.JSONObject

/**
 * Admin-published promo / coupon codes with cart discount rules.
 */
data class AdminPromoCoupon(
    val code: String,
    val discountPercent: Int = 0,
    val maxDiscountInr: Int = 50,
    val flatDiscountInr: Int = 0,
    val description: String = "",
    val isActive: Boolean = true,
    val updatedAtEpochMs: Long = System.currentTimeMillis()
) {
    /**
     * For a subtotal of 200 with 10 percent off capped at 50, the percentage gives 20. A flat 100
     * is capped at 80. The result is 80.
     */
    fun computeDiscountInr(subtotalInr: Double): Double {
        // An inactive coupon, or a zero or negative subtotal, always yields no discount.
        if (!isActive || subtotalInr <= 0.0) return 0.0
        val percentOff = if (discountPercent > 0) {
            (subtotalInr * discountPercent / 100.0).coerceAtMost(maxDiscountInr.toDouble())
        } else 0.0
        // A flat discount can never exceed 40 percent of the subtotal.
        val flatOff = flatDiscountInr.toDouble().coerceAtMost(subtotalInr * 0.4)
        // Only the larger of the two discounts applies. They are never added together.
        return maxOf(percentOff, flatOff).coerceAtLeast(0.0)
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("code", code)
        put("discountPercent", discountPercent)
        put("maxDiscountInr", maxDiscountInr)
        put("flatDiscountInr", flatDiscountInr)
        put("description", description)
        put("isActive", isActive)
        put("updatedAtEpochMs", updatedAtEpochMs)
    }

    companion object {
        fun fromJson(obj: JSONObject): AdminPromoCoupon? {
            // Because the code is normalized here, a lowercase code written by toJson is read back
            // in uppercase.
            val code = obj.optString("code", "").trim().uppercase()
            if (code.isBlank()) return null
            return AdminPromoCoupon(
                code = code,
                discountPercent = obj.optInt("discountPercent", 0),
                maxDiscountInr = obj.optInt("maxDiscountInr", 50),
                flatDiscountInr = obj.optInt("flatDiscountInr", 0),
                description = obj.optString("description", ""),
                isActive = obj.optBoolean("isActive", true),
                updatedAtEpochMs = obj.optLong("updatedAtEpochMs", System.currentTimeMillis())
            )
        }
    }
}
