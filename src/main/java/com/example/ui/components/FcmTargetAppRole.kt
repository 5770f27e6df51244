/*
 * Pairs each push target app with a display label and the messaging topic it maps to.
 */
package com.example.ui.components

enum class FcmTargetAppRole(val label: String, val topicName: String) {
    CUSTOMER("Customer App", "quick_delivery_customers"),
    RIDER("Rider Partner App", "quick_delivery_riders"),
    BOTH("Customer & Rider Apps", "quick_delivery_all")
}
