/*
 * Declares Retrofit suspend POST calls that upload pickup or delivery proof for one order, with
 * the order id placed in the URL path.
 */
package com.example.data.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface QuickDeliveryApi {
    /**
     * Non-2xx replies come back inside Response rather than throwing, so callers must check
     * isSuccessful.
     */
    @POST("/api/v1/riders/orders/{orderId}/proof-pickup")
    suspend fun uploadPickupProof(
        @Path("orderId") orderId: String,
        @Body request: UploadPickupProofRequest
    ): Response<UploadPickupProofResponse>

    @POST("/api/v1/riders/orders/{orderId}/proof-delivery")
    suspend fun uploadDeliveryProof(
        @Path("orderId") orderId: String,
        @Body request: UploadDeliveryProofRequest
    ): Response<UploadDeliveryProofResponse>
}
