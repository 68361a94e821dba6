/*
 * Adapts an in-app purchase service to the IapModule interface for a single store code. initialize
 * builds the service from the app key, store code and service-zone phase, and registers
 * resultCallback, which converts each batch of purchase outcomes and hands it to the listener
 * given to setResultListener. Purchase and query calls all go through getIapService, so they throw
 * GbIapServiceNotInitException while no service exists. Only the GG store may query subscriptions
 * or query with a null Activity, and on ONESTORE a 302 result code launches the store installer.
 */
package com.pridalio.android.gamebase.purchase.toastiap.module

import android.app.Activity
import android.content.Context
import com.cynovio.android.ServiceZone
import com.cynovio.android.iap.IapServices
import com.cynovio.android.iap.IapLogger
import com.cynovio.android.iap.PurchasesQueryParams
import com.cynovio.android.iap.IapResult
import com.cynovio.android.util.MainThread
import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus
import com.pridalio.android.gamebase.purchase.toastiap.iap.GbIapServiceNotInitException
import com.pridalio.android.gamebase.purchase.toastiap.install.InstallLauncher
import com.pridalio.android.gamebase.purchase.toastiap.install.InstallResult
import com.pridalio.android.gamebase.purchase.toastiap.install.InstallResultListener
import com.pridalio.android.gamebase.purchase.toastiap.model.PurchaseParams
import com.pridalio.android.gamebase.purchase.toastiap.model.PurchaseResult
import com.pridalio.android.gamebase.purchase.toastiap.result.ResultFactory

/**
 * TOAST In-app Purchase service instance.
 */
internal class IapModuleImpl(
    context: Context,
    private val appKey: String,
    private val storeCode: String,
    private val serviceZone: String
) : IapModule {

    /**
     * Holds the application context taken from the given context; it is the only context handed to
     * the service configuration in initialize.
     */
    private val appContext = context.applicationContext
    /**
     * Non-null from initialize until dispose; getIapService throws while it is null, and
     * initialize throws while it is set.
     */
    private var iapService: IapServiceWrapper? = null
    /**
     * Set by initialize and cleared by dispose; isInitialized reports it.
     */
    private var initialized = false
    /**
     * Assigned only by purchase, so the ONESTORE install prompt in resultCallback targets the
     * Activity of the latest purchase call, or nothing if purchase was never called.
     */
    private var currentActivity: Activity? = null
    /**
     * Receives each batch built by resultCallback; dispose clears it, after which batches are
     * still converted but not delivered.
     */
    private var resultListener: PurchaseResultsListener? = null

    /**
     * Registered in the service configuration by initialize. It builds one PurchaseResult per
     * entry and attaches a converted receipt only when the entry's isSuccess is true and purchase is
     * non-null.
     */
    private val resultCallback = com.cynovio.android.iap.IapService.PurchasesUpdatedListener { purchaseResults ->
        val list = mutableListOf<PurchaseResult>()
        // Set when any entry has code 302, so at most one install prompt is launched per batch
        // even if several entries carry that code.
        var needCheckStoreInstall = false
        purchaseResults.forEach { purchaseResult ->
            val gbReceipt = if (purchaseResult.isSuccess) {
                purchaseResult.purchase?.let { PurchasableConverter.toReceipt(it) }
            } else {
                null
            }
            // Entries are kept even without a receipt, so the list always has the same size and
            // order as purchaseResults.
            list.add(PurchaseResult(purchaseResult, gbReceipt))

            // Result code 302 leads to the store install prompt below.
            if (purchaseResult.code == 302) {
                needCheckStoreInstall = true
            }
        }

        // The prompt runs only for ONESTORE and only if the remembered Activity exists and is not
        // finishing; the listener below is notified either way.
        if ("ONESTORE" == storeCode && needCheckStoreInstall) {
            currentActivity
                ?.takeIf { activity -> !activity.isFinishing }
                ?.let { activity ->
                    InstallLauncher.launch(activity, StoreInstallListener())
                }
        }

        // Called after any prompt launch; with no listener set, the converted list is dropped.
        resultListener?.onPurchaseResults(storeCode, list)
    }

    @Synchronized
    override fun initialize() {
        IapLogger.debug(TAG, "Initialize the TOAST In-app purchase service ($storeCode).")

        com.cynovio.android.util.BillingChecks.ensureOnMainThread("ToastIapModule#initialize() method should be called from the UI thread")
        // A second call without dispose in between throws IllegalStateException instead of
        // replacing the running service.
        if (iapService != null) {
            // already initialized.
            throw IllegalStateException("_service is already created.")
        }

        // The configuration carries resultCallback, so purchase outcomes reach this instance from
        // the moment the service exists.
        val config = com.cynovio.android.iap.IapServiceConfiguration.newBuilder(appContext)
            .setAppKey(appKey)
            .setStoreCode(storeCode)
            .setServiceZone(toPhase(serviceZone))
            .setPurchasesUpdatedListener(resultCallback)
            .build()

        val newService = IapServiceWrapper(IapServices.newService(config))
        // Settings from IapSettings.getInstance() are applied here at creation and again on every getIapService
        // call.
        newService.applySettings(com.cynovio.android.IapSettings.getInstance())
        newService.setSetupListener { setupResult ->
            if (setupResult.isSuccess) {
                IapLogger.info(TAG, "In-app purchase service setup process successful ($storeCode).")
            } else {
                IapLogger.error(TAG, "Failed to setup in-app purchase service ($storeCode): ${setupResult.message}")
            }
        }

        // The service is stored only after the setup listener is attached, and initialized is set
        // last.
        iapService = newService
        initialized = true
    }

    @Synchronized
    override fun isInitialized(): Boolean {
        return initialized
    }

    override fun setResultListener(listener: PurchaseResultsListener) {
        resultListener = listener
    }

    override fun getStoreCode(): String {
        return storeCode
    }

    @Throws(GbIapServiceNotInitException::class)
    override fun purchase(activity: Activity, params: PurchaseParams) {
        // Stored before the request is sent, so resultCallback can use it when the outcome
        // arrives.
        currentActivity = activity
        // The caller's payload travels under the key gamebasePayload alongside the product and
        // user IDs.
        val request = com.cynovio.android.iap.PurchaseFlowParams.newBuilder()
            .setProductId(params.productId())
            .putExtra("gamebasePayload", params.payload())
            .setUserId(params.userId())
            .build()
        getIapService().purchase(activity, request)
    }

    @Throws(GbIapServiceNotInitException::class)
    override fun queryPurchases(activity: Activity?, configuration: PurchasableConfiguration, listener: ReceiptsListener) {
        // A null Activity is accepted only for GG, compared case-insensitively; other stores fail
        // synchronously here and never reach getIapService, so they do not throw when
        // uninitialized.
        if (activity == null && !"GG".equals(storeCode, ignoreCase = true)) {
            listener.onReceiptsResult(getStoreCode(), ResultFactory.failure("Activity cannot be null."), null)
            return
        }

        val query = PurchasesQueryParams.newBuilder()
            .setAllStores(configuration.isAllStores)
            .build()
        // A failed result or a null receipt list yields a null list; otherwise receipts that
        // toReceipt maps to null are dropped, so three receipts with one unconvertible yield a
        // list of two.
        getIapService().queryPurchases(activity, query) { result, receipts ->
            val gbReceiptList = if (!result.isSuccess || receipts == null) {
                null
            } else {
                ArrayList<PurchasableReceipt>().apply {
                    for (iapReceipt in receipts) {
                        val gbReceipt = PurchasableConverter.toReceipt(iapReceipt)
                        if (gbReceipt != null) {
                            add(gbReceipt)
                        }
                    }
                }
            }
            listener.onReceiptsResult(getStoreCode(), result, gbReceiptList)

            // Runs after the listener has been called and prompts only when an Activity was given.
            promptOneStoreInstall(activity, result)
        }
    }

    @Throws(GbIapServiceNotInitException::class)
    override fun queryPurchaseHistory(activity: Activity?, configuration: PurchasableConfiguration, listener: ReceiptsListener) {
        // For non-GG stores, history is queried only when isAllStores is true and an Activity is
        // present; GG goes straight to the service, even with a null Activity.
        if (!"GG".equals(getStoreCode(), ignoreCase = true)) {
            if (!configuration.isAllStores) {
                // Unlike queryPurchases, these refusals are passed through MainThread.post rather than
                // delivered directly.
                MainThread.post {
                    listener.onReceiptsResult(getStoreCode(), ResultFactory.notSupported(
                        "Subscription products are currently supported by Google Play Store only."
                    ), null)
                }
                return
            }
            if (activity == null) {
                val failure = ResultFactory.failure("Activity cannot be null.")
                MainThread.post {
                    listener.onReceiptsResult(getStoreCode(), failure, null)
                }
                return
            }
        }

        val query = PurchasesQueryParams.newBuilder()
            .setAllStores(configuration.isAllStores)
            .build()
        // No install prompt follows this query, unlike queryPurchases and queryProducts.
        getIapService().queryPurchaseHistory(activity, query) { result, receipts ->
            val gbReceiptList = if (!result.isSuccess || receipts == null) {
                null
            } else {
                ArrayList<PurchasableReceipt>().apply {
                    for (iapReceipt in receipts) {
                        val gbReceipt = PurchasableConverter.toReceipt(iapReceipt)
                        if (gbReceipt != null) {
                            add(gbReceipt)
                        }
                    }
                }
            }
            listener.onReceiptsResult(getStoreCode(), result, gbReceiptList)
        }
    }

    @Throws(GbIapServiceNotInitException::class)
    override fun queryProducts(activity: Activity?, listener: ProductsListener) {
        // Same Activity rule as queryPurchases.
        if (activity == null && !"GG".equals(getStoreCode(), ignoreCase = true)) {
            listener.onProductsResult(getStoreCode(), ResultFactory.failure("Activity cannot be null."), null, null)
            return
        }
        getIapService().queryProducts(activity) { result, products, subscriptions ->
            val productItems = if (!result.isSuccess || products == null) {
                null
            } else {
                ArrayList<PurchasableItem>().apply {
                    for (inAppProduct in products) {
                        val item = PurchasableConverter.toProduct(inAppProduct)
                        if (item != null) {
                            add(item)
                        }
                    }
                }
            }
            val subscriptionItems = if (!result.isSuccess || subscriptions == null) {
                null
            } else {
                ArrayList<PurchasableItem>().apply {
                    for (subProduct in subscriptions) {
                        val item = PurchasableConverter.toSubscription(subProduct)
                        if (item != null) {
                            add(item)
                        }
                    }
                }
            }
            listener.onProductsResult(getStoreCode(), result, productItems, subscriptionItems)

            // Prompts after the listener call, with the same conditions as in queryPurchases.
            promptOneStoreInstall(activity, result)
        }
    }

    @Throws(GbIapServiceNotInitException::class)
    override fun querySubscriptionStatuses(activity: Activity?, includeHistory: Boolean, listener: SubscriptionStatusListener) {
        // Every store but GG is refused here, so for them no service call is made and an
        // uninitialized module does not throw.
        if (!"GG".equals(getStoreCode(), ignoreCase = true)) {
            MainThread.post {
                listener.onSubscriptionStatusResult(getStoreCode(), ResultFactory.notSupported(
                    "Subscription products are currently supported by Google Play Store only."
                ), null)
            }
            return
        }

        // For GG the Activity may still be null here; it is passed through unchanged.
        getIapService().querySubscriptionStatuses(activity, includeHistory) { result, statuses ->
            val gbStatusList = if (!result.isSuccess || statuses == null) {
                null
            } else {
                ArrayList<PurchasableSubscriptionStatus>().apply {
                    for (iapStatus in statuses) {
                        val gbStatus = PurchasableConverter.toSubscriptionStatus(iapStatus)
                        if (gbStatus != null) {
                            add(gbStatus)
                        }
                    }
                }
            }
            listener.onSubscriptionStatusResult(getStoreCode(), result, gbStatusList)
        }
    }

    @Synchronized
    override fun dispose() {
        IapLogger.debug(TAG, "Dispose the In-app purchase service. ($storeCode).")

        com.cynovio.android.util.BillingChecks.ensureOnMainThread("GbIapModule#dispose() method should be called from the UI thread")
        // The listener is dropped before the service is disposed, so resultCallback has no
        // listener from this point.
        resultListener = null

        // A repeated dispose finds iapService null and only logs and clears the listener again.
        iapService?.dispose()
        if (iapService != null) {
            iapService = null
        }
        initialized = false
    }

    fun getAppKey(): String {
        return appKey
    }

    /**
     * Synchronized with initialize and dispose, so callers see either the fully set-up service or
     * the exception.
     */
    @Synchronized
    @Throws(GbIapServiceNotInitException::class)
    fun getIapService(): IapServiceWrapper {
        val locService = iapService
            ?: throw GbIapServiceNotInitException("The IapService is not valid. You must activate the service by calling GbIapModule.initialize().")

        // Settings are fetched anew from IapSettings.getInstance() on each call, so every purchase and query runs
        // with the values current at call time.
        locService.applySettings(com.cynovio.android.IapSettings.getInstance())
        return locService
    }

    fun getServiceZone(): String {
        return serviceZone
    }

    /**
     * Any string other than "alpha" or "beta" maps to the same value as "real"; matching is
     * case-sensitive, so "Alpha" also yields ServiceZone.REAL.
     */
    private fun toPhase(serviceZone: String): ServiceZone {
        return when (serviceZone) {
            "alpha" -> ServiceZone.ALPHA
            "beta" -> ServiceZone.BETA
            "real" -> ServiceZone.REAL
            else -> ServiceZone.REAL
        }
    }

    /**
     * Prompts on ONESTORE when the result's code equals 302 and an Activity was passed; a GG-style
     * call with a null Activity never prompts.
     */
    private fun promptOneStoreInstall(activity: Activity?, result: IapResult) {
        val isNeedInstall = "ONESTORE" == getStoreCode() &&
            result.code == 302

        if (isNeedInstall && activity != null) {
            InstallLauncher.launch(activity, SetupInstallListener())
        }
    }

    /**
     * Used by the purchase-result path in resultCallback, while SetupInstallListener serves query
     * results; both only log the install message.
     */
    class StoreInstallListener : InstallResultListener {
        override fun onInstallResult(installResult: InstallResult) {
            IapLogger.debug(TAG, "Install Result : ${installResult.message()}")
        }
    }

    class SetupInstallListener : InstallResultListener {
        override fun onInstallResult(installResult: InstallResult) {
            IapLogger.debug(TAG, "Install Result : ${installResult.message()}")
        }
    }

    companion object {
        private const val TAG = "GbIapModuleImpl"
    }
}
