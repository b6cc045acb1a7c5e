/*
 * Describes a created payment order; amount and times are kept as strings.
 */
package cn.ixvotra.app.data.auth

data class PaymentOrder(
    val orderNo: String,
    val amount: String,
    val planType: String,
    val planLabel: String,
    val payMethod: String,
    val expireAt: String,
    val createdAt: String,
)
