/*
 * Holds a cached snapshot of a user's plan and decides from it whether offline calculation is
 * allowed.
 */
package cn.ixvotra.app.data.auth

data class EntitlementSnapshot(
    val userId: String,
    val username: String,
    val planCode: String,
    val isPaid: Boolean,
    val isPermanent: Boolean,
    val expiresAt: String,
    val lastSyncedAtMillis: Long,
    val source: String,
) {
    fun allowsOfflineCalculation(nowMillis: Long = System.currentTimeMillis()): Boolean {
        if (!isPaid) return false
        if (isPermanent) return true
        if (planCode != "monthly") return false
        // An unparseable expiry denies access; otherwise expiry must be strictly after nowMillis,
        // so equality fails.
        val expirationMillis = parseExpirationMillis(expiresAt) ?: return false
        return expirationMillis > nowMillis
    }
}
