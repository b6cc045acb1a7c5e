/*
 * Whether a calculation was approved online or by cached entitlement.
 */
package cn.ixvotra.app.data.auth

enum class CalculationAuthorization {
    Online,
    OfflineEntitlement
}
