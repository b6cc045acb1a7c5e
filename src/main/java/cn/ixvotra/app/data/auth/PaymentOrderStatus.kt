/*
 * Reports a payment order's status and its paid, verified and expiry times as strings.
 */
package cn.ixvotra.app.data.auth

data class PaymentOrderStatus(
    val orderNo: String,
    val planType: String,
    val amount: String,
    val payMethod: String,
    val status: String,
    val paidAt: String,
    val verifiedAt: String,
    val expireAt: String,
    val createdAt: String,
)
