/*
 * Names the three actor roles in a delivery: customer, rider and admin.
 */
package com.example.data.delivery

enum class DeliveryActorRole {
    CUSTOMER, RIDER, ADMIN
}
