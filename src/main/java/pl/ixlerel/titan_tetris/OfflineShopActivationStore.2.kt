package pl.ixlerel.titan_tetris

/**
 * Null unless the code names an owned block skin; an already active skin returns the same
 * snapshot.
 */
internal fun activateOwnedBlockSkin(snapshot: ShopSnapshot, productCode: String): ShopSnapshot? {
    val target = snapshot.products.find { it.code == productCode && it.kind == "block_skin" && it.owned }
        ?: return null
    if (target.active) return snapshot
    return snapshot.copy(
        products = snapshot.products.map { product ->
            if (product.kind == "block_skin") product.copy(active = product.code == productCode) else product
        },
        activatedCode = productCode,
        profile = snapshot.profile.copy(activeBlockSkin = productCode),
    )
}
