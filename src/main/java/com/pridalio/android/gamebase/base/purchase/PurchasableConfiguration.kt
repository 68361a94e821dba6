/*
 * Options of a purchases query: whether purchases of all stores are read.
 */
package com.pridalio.android.gamebase.base.purchase

class PurchasableConfiguration private constructor(val isAllStores: Boolean) {
    class Builder {
        private var allStores = false

        fun setAllStores(allStores: Boolean): Builder = apply { this.allStores = allStores }

        fun build(): PurchasableConfiguration = PurchasableConfiguration(allStores)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
