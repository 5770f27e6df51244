/*
 * Admin login reply; adminToken stays null unless the server supplies one.
 */
package com.example.data.network

data class AdminLoginResponse(
    val success: Boolean,
    val message: String,
    val adminToken: String? = null
)
