/*
 * Holds at most one pending block-skin activation code in private SharedPreferences. Queuing a new
 * code overwrites any earlier one. sync sends the pending code to the server and clears it on
 * success or on a non-retryable error. activateOwnedBlockSkin applies an activation to a shop
 * snapshot locally.
 */
package pl.ixlerel.titan_tetris

import android.content.Context
import java.io.IOException

class OfflineShopActivationStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun queue(productCode: String) {
        preferences.edit().putString(PENDING_PRODUCT_KEY, productCode).commit()
    }

    fun pendingProductCode(): String? =
        preferences.getString(PENDING_PRODUCT_KEY, null)?.takeIf { it.isNotBlank() }

    fun hasPending(): Boolean = pendingProductCode() != null

    /**
     * The code is cleared only if it is still the pending one. A newer code queued during the
     * network call therefore survives, which is why sync reports pending via hasPending()
     * afterwards.
     */
    fun markSynced(productCode: String) {
        if (pendingProductCode() == productCode) {
            preferences.edit().remove(PENDING_PRODUCT_KEY).commit()
        }
    }

    fun sync(token: String?): ShopActivationSyncResult {
        // With nothing pending, the result reports no snapshot and nothing pending.
        val productCode = pendingProductCode() ?: return ShopActivationSyncResult(snapshot = null, pending = false)
        // Without a token the request cannot be made, so the code stays pending.
        if (token.isNullOrBlank()) {
            return ShopActivationSyncResult(snapshot = null, pending = true)
        }

        return try {
            val snapshot = LeaderboardClient.activateShopProduct(token, productCode)
            markSynced(productCode)
            ShopActivationSyncResult(snapshot = snapshot, pending = hasPending())
        } catch (error: LeaderboardException) {
            if (!error.retryable) {
                markSynced(productCode)
            }
            ShopActivationSyncResult(snapshot = null, pending = hasPending())
        } catch (error: IOException) {
            // A connection failure keeps the code queued and reports it as pending.
            ShopActivationSyncResult(snapshot = null, pending = true)
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "offline_shop_activation"
        private const val PENDING_PRODUCT_KEY = "pending_block_skin"
    }
}

/**
 * Returns null unless the code names an owned block skin, and returns the snapshot unchanged if
 * that skin is already active. Otherwise exactly one block skin ends up active; other product
 * kinds are untouched. Example: with skin A active and skin B owned, activating B sets A inactive
 * and B active.
 */
internal fun activateOwnedBlockSkin(snapshot: ShopSnapshot, productCode: String): ShopSnapshot? {
    val target = snapshot.products.find { it.code == productCode && it.kind == "block_skin" && it.owned }
        ?: return null
    if (target.active) return snapshot
    return snapshot.copy(
        products = snapshot.products.map { product ->
            if (product.kind == "block_skin") product.copy(active = product.code == productCode) else product
        },
        activeBlockSkin = productCode,
        activatedCode = productCode,
        profile = snapshot.profile.copy(activeBlockSkin = productCode),
    )
}
