/*
 * Holds DLC entries in a concurrent map keyed by the text of their id. hasDetails tells whether an
 * id was listed; hasPurchased tells whether it is owned.
 */
package com.taptap.sdk.license.internal

import java.util.concurrent.ConcurrentHashMap

/** The DLC that the store client last listed, by sku id (the DLC's id as text). */
class DLCInventory {
    private val purchases = ConcurrentHashMap<String, PurchaseInfo>()

    fun clear() = purchases.clear()

    fun addPurchaseInfo(purchase: PurchaseInfo?) {
        // An entry without an id is dropped. Id 1001 is stored under "1001", and a later entry
        // with the same id replaces it.
        val id = purchase?.id ?: return
        purchases[id.toString()] = purchase
    }

    fun hasDetails(skuId: String): Boolean = purchases.containsKey(skuId)

    fun getPurchaseInfo(skuId: String): PurchaseInfo? = purchases[skuId]

    fun hasPurchased(skuId: String): Boolean = purchases[skuId]?.status == 1
}
