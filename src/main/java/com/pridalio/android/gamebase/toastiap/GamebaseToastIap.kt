/*
 * Bridges the Gamebase server and the store purchase SDK to fetch items, make purchases and query
 * receipts and subscriptions. Every request runs the same guard first: a web socket, a purchase
 * SDK object and a logged-in user must all be present. Store results that carry a market item id
 * are then matched to Gamebase product ids through server requests. Results go to the caller's
 * callback, mostly on the main thread, and to registered listeners, which are picked by the
 * interface they implement. The shared mutable state is the SDK object set by initialize, the
 * current store code and the listener set.
 */
package com.pridalio.android.gamebase.toastiap

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.WebSocketClient
import com.pridalio.android.gamebase.base.ErrorUtil
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.coroutine.CoroutineLauncher
import com.pridalio.android.gamebase.base.coroutine.GamebaseResult
import com.pridalio.android.gamebase.base.entity.PurchasableEntity
import com.pridalio.android.gamebase.base.exception.ToastPurchaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration
import com.pridalio.android.gamebase.base.purchase.GamebaseToastPurchasable
import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus
import com.pridalio.android.gamebase.base.purchase.PurchaseProvider
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import com.pridalio.android.gamebase.event.PurchaseEventListener
import com.pridalio.android.gamebase.iaplistener.PurchaseConfigListener
import com.pridalio.android.gamebase.iaplistener.PurchaseListener
import com.pridalio.android.gamebase.iaplistener.ToastIapListener
import com.pridalio.android.gamebase.iaprequest.ProductByIdRequest
import com.pridalio.android.gamebase.iaprequest.ProductListRequest
import com.pridalio.android.gamebase.iaprequest.ProductsByIdsRequest
import com.pridalio.android.gamebase.internal.listeners.GamebaseSystemInfoStoreCodeChangedResult
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.manager.ManagerBase
import com.pridalio.android.gamebase.observer.ManagerListener
import com.pridalio.android.gamebase.sendInternalReport
import com.pridalio.android.gamebase.util.runOnMainThread
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Most request methods launch a coroutine and bridge callback-based APIs into it with
 * suspendCoroutine; each bridged callback must fire exactly once, since a second resume throws and
 * a missing one leaves the coroutine suspended.
 */
internal class GamebaseToastIap(
    activity: Activity,
    private val webSocket: WebSocketClient?,
    private val mGBIapConfiguration: GamebaseToastIapConfiguration
) : ManagerBase(), ManagerListener {

    /**
     * Stays null until initialize succeeds in building one; while it is null, every request fails
     * validation with the "'purchasable' is null." error.
     */
    private var purchasable: GamebaseToastPurchasable? = null

    /**
     * Starts from the configuration and is replaced by onStoreCodeChanged; each request reads it
     * when it runs, so a change applies only to later requests.
     */
    var storeCode: String = mGBIapConfiguration.storeCode

    /**
     * Iteration works on a snapshot, so listeners may be added or removed while a notification is
     * in progress; adding the same listener twice keeps a single entry.
     */
    private val listeners = CopyOnWriteArraySet<ToastIapListener>()

    /**
     * Must run before any request, because it is the only place purchasable is set; the return
     * value is the SDK's init error, or null.
     */
    fun initialize(): GamebaseException? {
        val toastTag = "GamebaseToastIap"
        Logger.d(toastTag, "GamebaseToastIap.initialize($mGBIapConfiguration)")

        var error: GamebaseException? = null
        try {
            // A null result leaves purchasable null and still returns null. If init throws the
            // caught exception, error 4001 is returned; purchasable keeps the new object, whose
            // requests answer that the module is not running until a store it serves is set.
            val newPurchasable = PurchaseProvider.newToastPurchasable()
            purchasable = newPurchasable
            if (newPurchasable != null) {
                error = newPurchasable.init(mGBIapConfiguration)
            }
        } catch (e: ToastPurchaseException) {
            error = GamebaseError.newError(GamebaseToastIap::class.java.name, 4001, e)
        }
        return error
    }

    /**
     * Returns only server products marked valid, and tells config listeners the init settings
     * before the caller's callback runs.
     */
    fun requestItemListPurchasable(
        activity: Activity,
        callback: GamebaseDataCallback<List<PurchasableItem>>
    ): Job = requestItemListPurchasableInternal(
        activity,
        webSocket,
        purchasable,
        "requestItemListPurchasable",
        RequestItemType.ONLY_VALID,
        GamebaseDataCallback { purchasableItems: List<PurchasableItem>?, error: GamebaseException? ->
            notifyConfigAndCallback(callback, purchasableItems, error)
        }
    )

    /**
     * Same merge as requestItemListPurchasable, but with the server's invalid products included
     * and no config-listener notification.
     */
    fun requestItemListAtIAPConsole(
        activity: Activity,
        callback: GamebaseDataCallback<List<PurchasableItem>>
    ): Job = requestItemListPurchasableInternal(
        activity,
        webSocket,
        purchasable,
        "requestItemListAtIAPConsole",
        RequestItemType.ALL,
        GamebaseDataCallback { purchasableItems: List<PurchasableItem>?, error: GamebaseException? ->
            notifyCallback(callback, purchasableItems, error)
        }
    )

    /**
     * Purchases by item sequence; the guard's error or the purchase outcome always reaches the
     * callback on the main thread.
     */
    fun requestPurchase(
        activity: Activity,
        itemSeq: Long,
        callback: GamebaseDataCallback<PurchasableReceipt?>
    ): Job = CoroutineLauncher.launch("GamebaseToastIap.requestPurchase") {
        // Reading the field once means the object that passes validation is the same one used for
        // the purchase, even if initialize runs in the meantime.
        val purchasable = this@GamebaseToastIap.purchasable
        val error = this@GamebaseToastIap.validatePurchaseState(this@GamebaseToastIap.webSocket, purchasable)
        if (ErrorUtil.isError(error)) {
            runOnMainThread { callback.onCallback(null, error) }
            return@launch
        }

        // The non-null assertion rests on validatePurchaseState having returned no error just
        // above.
        val (purchaseResult, purchaseError) = this@GamebaseToastIap.suspendPurchase(
            purchasable!!,
            activity,
            this@GamebaseToastIap.storeCode,
            itemSeq,
            this@GamebaseToastIap.buildUserInfo()
        )
        // Listeners hear about this purchase only when a receipt came back; a failed purchase with
        // no receipt reaches the callback alone.
        purchaseResult?.also {
            this@GamebaseToastIap.notifyPurchaseResultListeners(
                this@GamebaseToastIap.mGBIapConfiguration.appKey,
                this@GamebaseToastIap.storeCode,
                itemSeq,
                null,
                null,
                it,
                purchaseError
            )
        }
        runOnMainThread { callback.onCallback(purchaseResult, purchaseError) }
    }

    /**
     * Purchases by Gamebase product id. The id is first resolved on the server to a market item
     * id, and that market item id is what the store purchases.
     */
    fun requestPurchase(
        activity: Activity,
        gamebaseProductId: String,
        payload: String?,
        callback: GamebaseDataCallback<PurchasableReceipt?>
    ): Job = CoroutineLauncher.launch("GamebaseToastIap.requestPurchase") {
        val ws = this@GamebaseToastIap.webSocket
        val purchasable = this@GamebaseToastIap.purchasable
        val error = this@GamebaseToastIap.validatePurchaseState(ws, purchasable)
        if (ErrorUtil.isError(error)) {
            runOnMainThread { callback.onCallback(null, error) }
            return@launch
        }

        // A lookup failure goes straight to the callback and is not reported to purchase-result
        // listeners.
        when (val productResult: GamebaseResult<GamebaseException, GamebaseProduct> = this@GamebaseToastIap.requestProductById(ws!!, gamebaseProductId)) {
            is GamebaseResult.Success -> {
                try {
                    // A response that did not parse gives a Success holding null, so this
                    // assertion, or the ones on marketItemId and gamebaseProductId, throws; the
                    // catch below turns that into an error result.
                    val product = productResult.value!!
                    val (purchaseResult, purchaseError) = this@GamebaseToastIap.suspendPurchase(
                        purchasable = purchasable!!,
                        activity = activity,
                        storeCode = this@GamebaseToastIap.storeCode,
                        marketItemId = product.marketItemId!!,
                        gamebaseProductId = product.gamebaseProductId!!,
                        buildUserInfo = this@GamebaseToastIap.buildUserInfo(),
                        payload = payload
                    )
                    this@GamebaseToastIap.notifyPurchaseResultListeners(
                        this@GamebaseToastIap.mGBIapConfiguration.appKey, this@GamebaseToastIap.storeCode, null, gamebaseProductId, payload, purchaseResult, purchaseError
                    )
                    runOnMainThread { callback.onCallback(purchaseResult, purchaseError) }
                } catch (e: Exception) {
                    // Any exception in the lookup-to-purchase path becomes error 4999 wrapping the
                    // cause; listeners and the callback both get it with no receipt.
                    val purchaseError = GamebaseError.newError(GamebaseToastIap::class.java.name, 4999, e)
                    this@GamebaseToastIap.notifyPurchaseResultListeners(
                        this@GamebaseToastIap.mGBIapConfiguration.appKey, this@GamebaseToastIap.storeCode, null, gamebaseProductId, payload, null, purchaseError
                    )
                    runOnMainThread { callback.onCallback(null, purchaseError) }
                }
            }
            is GamebaseResult.Failure -> runOnMainThread { callback.onCallback(null, productResult.error) }
        }
    }

    /**
     * Reuses the unconsumed-purchase flow with a default configuration; the side effects in that
     * flow (listener notifications, id filling) are what matter, since the callback gets no
     * receipts.
     */
    fun requestRetryTransaction(
        activity: Activity,
        callback: GamebaseDataCallback<PurchasableRetryTransactionResult?>
    ) = this@GamebaseToastIap.requestItemListOfNotConsumedInternal(
        mGBIapConfiguration.appKey,
        this@GamebaseToastIap.webSocket,
        this@GamebaseToastIap.purchasable,
        activity,
        PurchasableConfiguration.newBuilder().build(),
        this@GamebaseToastIap.storeCode,
        "GamebaseToastIap.requestRetryTransaction",
        GamebaseDataCallback { l: List<PurchasableReceipt>?, error: GamebaseException? ->
            notifyRetryTransactionResult(callback, l, error)
        }
    )

    /**
     * Subscription statuses pass through the same id filling as receipts before reaching the
     * callback on the main thread.
     */
    fun requestSubscriptionsStatus(
        activity: Activity,
        purchasableConfiguration: PurchasableConfiguration,
        callback: GamebaseDataCallback<List<PurchasableSubscriptionStatus>>
    ) = this@GamebaseToastIap.requestSubscriptionsStatusInternal(
        mGBIapConfiguration.appKey,
        this@GamebaseToastIap.webSocket,
        this@GamebaseToastIap.purchasable,
        activity,
        purchasableConfiguration,
        this@GamebaseToastIap.storeCode,
        "GamebaseToastIap.requestSubscriptionsStatus",
        GamebaseDataCallback { statusList: List<PurchasableSubscriptionStatus>?, error: GamebaseException? ->
            notifySubscriptionsStatus(
                callback,
                statusList,
                error
            )
        }
    )

    /**
     * Lists consumable purchases not yet consumed; PurchaseListener and PurchaseEventListener
     * instances are notified along the way, as in requestItemListOfNotConsumedInternal.
     */
    fun requestItemListOfNotConsumed(
        activity: Activity,
        purchasableConfiguration: PurchasableConfiguration,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>
    ) = this@GamebaseToastIap.requestItemListOfNotConsumedInternal(
        mGBIapConfiguration.appKey,
        this@GamebaseToastIap.webSocket,
        this@GamebaseToastIap.purchasable,
        activity,
        purchasableConfiguration,
        this@GamebaseToastIap.storeCode,
        "GamebaseToastIap.requestItemListOfNotConsumed",
        GamebaseDataCallback { l: List<PurchasableReceipt>?, error: GamebaseException? ->
            notifyNotConsumedItems(callback, l, error)
        }
    )

    /**
     * Lists purchases the store reports as active; each valid receipt is also sent to
     * PurchaseEventListener instances.
     */
    fun requestActivatedPurchases(
        activity: Activity,
        purchasableConfiguration: PurchasableConfiguration,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>
    ) = this@GamebaseToastIap.requestActivatedPurchasesInternal(
        mGBIapConfiguration.appKey,
        this@GamebaseToastIap.webSocket,
        this@GamebaseToastIap.purchasable,
        activity,
        purchasableConfiguration,
        this@GamebaseToastIap.storeCode,
        "GamebaseToastIap.requestActivatedPurchases",
        GamebaseDataCallback { l: List<PurchasableReceipt>?, error: GamebaseException? ->
            notifyActivatedPurchases(
                callback,
                l,
                error
            )
        }
    )

    /**
     * A listener is routed to notifications by the interfaces it implements, so one object can
     * receive several kinds.
     */
    fun addListener(listener: ToastIapListener) {
        this@GamebaseToastIap.listeners.add(listener)
    }

    /**
     * Removing a listener that was never added has no effect.
     */
    fun removeListener(listener: ToastIapListener) {
        this@GamebaseToastIap.listeners.remove(listener)
    }

    /**
     * Drops every listener, including ones registered by other components.
     */
    fun clearListeners() {
        this@GamebaseToastIap.listeners.clear()
    }

    /**
     * Only a GamebaseSystemInfoStoreCodeChangedResult changes state; any other data type is
     * ignored.
     */
    override fun <T> onStoreCodeChanged(data: T) {
        when (data) {
            is GamebaseSystemInfoStoreCodeChangedResult -> {
                this@GamebaseToastIap.storeCode = data.newStoreCode
            }
        }
    }

    /**
     * Launching updates cause no change here.
     */
    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {}

    /**
     * Builds a fresh JSON object for each purchase from the current login and device data, so a
     * user change between purchases is reflected.
     */
    private fun buildUserInfo(): JSONObject {
        val userInfo = JSONObject()
        // With Android's JSONObject, putting a null value removes the key, so a missing user id or
        // provider leaves the field out rather than storing null.
        userInfo.put("userId", Gamebase.getUserID())
        userInfo.put("idPCode", Gamebase.getLastLoggedInProvider())
        userInfo.put("appId", GamebaseSystemInfo.getInstance().appId)
        userInfo.put("clientVersion", GamebaseSystemInfo.getInstance().appVersion)
        userInfo.put("deviceModel", GamebaseSystemInfo.getInstance().deviceModel)
        userInfo.put("osCode", GamebaseSystemInfo.getInstance().osCodeForGamebaseServer)
        userInfo.put("usimCountryCode", GamebaseSystemInfo.getInstance().countryCodeOfUSIM)
        userInfo.put("deviceCountryCode", GamebaseSystemInfo.getInstance().countryCodeOfDevice)

        // userMetaData is added only when a game user provider exists and returns data.
        val gameUserData = GamebaseCore.getInstance().getGameUserProvider()?.gameUserData
        gameUserData?.let {
            userInfo.put("userMetaData", it.toMap())
        }

        return userInfo
    }

    /**
     * Resolves one Gamebase product id through the web socket; transport errors become Failure,
     * and any response becomes Success.
     */
    private suspend fun requestProductById(
        webSocket: WebSocketClient,
        gamebaseProductId: String
    ): GamebaseResult<GamebaseException, GamebaseProduct> {
        return suspendCoroutine { continuation ->
            val request = ProductByIdRequest(gamebaseProductId)
            webSocket.sendRequest(request) { response, exception ->
                if (exception != null) {
                    continuation.resume(GamebaseResult.failure(exception))
                } else {
                    // Success may hold null when the response is null or does not parse, and
                    // callers have to cope with that.
                    continuation.resume(GamebaseResult.success(GamebaseProductResponse.from(response)?.product))
                }
            }
        }
    }

    /**
     * Looks up the products mapped to one market item id; toSingleProduct later reduces this list
     * to a single product.
     */
    private suspend fun requestProductsByIds(
        webSocket: WebSocketClient,
        marketItemId: String
    ): GamebaseResult<GamebaseException, List<GamebaseProduct>> {
        return suspendCoroutine { continuation ->
            val request = ProductsByIdsRequest(marketItemId)
            webSocket.sendRequest(request) { response, exception ->
                if (exception != null) {
                    continuation.resume(GamebaseResult.failure(exception))
                } else {
                    continuation.resume(GamebaseResult.success(GamebaseProductListResponse.from(response)?.products))
                }
            }
        }
    }

    /**
     * Config listeners are told first, then the caller, both on the thread that delivered the
     * result, which is the main thread when called from requestItemListPurchasableInternal.
     */
    private fun notifyConfigAndCallback(
        callback: GamebaseDataCallback<List<PurchasableItem>>,
        purchasableItems: List<PurchasableItem>?,
        error: GamebaseException?
    ) {
        this@GamebaseToastIap.notifyConfigListeners(
            this@GamebaseToastIap.mGBIapConfiguration.appKey,
            this@GamebaseToastIap.mGBIapConfiguration.toPurchaseInitSettings(),
            error
        )
        callback.onCallback(purchasableItems, error)
    }

    /**
     * Server and store product lists are fetched concurrently; the result holds only items present
     * in both.
     */
    private fun requestItemListPurchasableInternal(
        activity: Activity,
        webSocket: WebSocketClient?,
        purchasable: GamebaseToastPurchasable?,
        tag: String,
        type: RequestItemType,
        callback: GamebaseDataCallback<List<PurchasableItem>>
    ): Job = CoroutineLauncher.launch("GamebaseToastIap.$tag") {
        val error = this@GamebaseToastIap.validatePurchaseState(webSocket, purchasable)
        if (ErrorUtil.isError(error)) {
            runOnMainThread { callback.onCallback(null, error) }
            return@launch
        }

        // Both async blocks start before either await, so neither request waits for the other.
        val gbServerJob = async {
            this@GamebaseToastIap.gbServerJob(webSocket!!, type)
        }
        val iapSdkJob = async {
            this@GamebaseToastIap.suspendIAPRequestProductDetails(purchasable!!, activity, this@GamebaseToastIap.storeCode, type)
        }

        // The server error is checked first, so if both requests fail the caller sees the server's
        // error.
        val (gamebaseProducts, gbServerError) = gbServerJob.await()
        if (ErrorUtil.isError(gbServerError)) {
            runOnMainThread { callback.onCallback(null, gbServerError) }
            return@launch
        }

        val (purchasableItemList, iapSdkError) = iapSdkJob.await()
        if (ErrorUtil.isError(iapSdkError)) {
            runOnMainThread { callback.onCallback(null, iapSdkError) }
            return@launch
        }

        // Keeps the store items that the Gamebase server knows, with the server's id, name and active state.
        val mergedProducts = gamebaseProducts?.mapNotNull { gbProduct ->
            purchasableItemList?.firstOrNull {
                // Matches on market item id and takes the first store item found; for example,
                // server products A(m1) and B(m2) with store items [m1] yield one item for A, and
                // B is dropped.
                it.marketItemId == gbProduct.marketItemId
            }?.let {
                // The item is rebuilt from its string form by PurchasableItem.from and the server
                // fields are set on that result; a null result drops the item through mapNotNull.
                copyPurchasableItem(it)?.apply {
                    gamebaseProductId = gbProduct.gamebaseProductId
                    // An item counts as active only if both sides say so: a store item active but
                    // disabled on the server comes out inactive.
                    isActive = isActive && gbProduct.isActive
                    itemName = gbProduct.gamebaseProductName
                }
            }
        } ?: emptyList()

        runOnMainThread { callback.onCallback(mergedProducts, null) }
    }

    /**
     * Round-trips through toString and PurchasableItem.from, so any field lost in that string form
     * is lost in the result.
     */
    private fun copyPurchasableItem(purchasableItem: PurchasableItem): PurchasableItem? {
        return PurchasableItem.from(purchasableItem.toString())
    }

    /**
     * Fetches the server product list; the pair holds either products or an error, with products
     * possibly null when the response does not parse.
     */
    private suspend fun gbServerJob(
        webSocket: WebSocketClient,
        type: RequestItemType
    ): Pair<List<GamebaseProduct>?, GamebaseException?> {
        return suspendCoroutine { continuation ->
            val request = ProductListRequest()
            webSocket.sendRequest(request) { response, exception ->
                if (exception != null) {
                    continuation.resume(null to exception)
                } else {
                    val productListResponse = GamebaseProductListResponse.from(response)
                    // With ALL, valid and invalid lists are joined, valid first; a null sublist
                    // counts as empty, but an unparsed response still gives null.
                    val products = when (type) {
                        RequestItemType.ONLY_VALID -> productListResponse?.products
                        RequestItemType.ALL -> productListResponse?.let {
                            it.products.orEmpty() + it.invalidProducts.orEmpty()
                        }
                    }
                    continuation.resume(products to null)
                }
            }
        }
    }

    /**
     * Wraps the store's product-detail call; the pair carries the SDK's items and exception as
     * they are.
     */
    private suspend fun suspendIAPRequestProductDetails(
        purchasable: GamebaseToastPurchasable,
        activity: Activity,
        storeCode: String,
        type: RequestItemType
    ): Pair<List<PurchasableItem>?, GamebaseException?> {
        return suspendCoroutine { continuation ->
            purchasable.requestProductDetails(
                activity,
                storeCode
            ) { items, exception ->
                continuation.resume(items to exception)
            }
        }
    }

    /**
     * Calls the callback directly on the current thread; no main-thread hop is added.
     */
    private fun <T> notifyCallback(
        callback: GamebaseDataCallback<T>,
        purchasableItems: T?,
        error: GamebaseException?
    ) {
        callback.onCallback(purchasableItems, error)
    }

    /**
     * Runs the store purchase call on the main thread, and the calling coroutine waits for the
     * receipt there.
     */
    private suspend fun suspendPurchase(
        purchasable: GamebaseToastPurchasable,
        activity: Activity,
        storeCode: String,
        itemSeq: Long,
        buildUserInfo: JSONObject
    ): Pair<PurchasableReceipt?, GamebaseException?> = withContext(Dispatchers.Main) {
        // The SDK callback resumes the coroutine with both values, so a result may hold a receipt
        // and an error together.
        return@withContext suspendCoroutine<Pair<PurchasableReceipt?, GamebaseException?>> { continuation ->
            purchasable.requestPurchase(activity, storeCode, itemSeq, buildUserInfo) { receipt, exception ->
                continuation.resume(receipt to exception)
            }
        }
    }

    /**
     * Variant keyed by market item id that also sends the Gamebase product id and the optional
     * payload to the store.
     */
    private suspend fun suspendPurchase(
        purchasable: GamebaseToastPurchasable,
        activity: Activity,
        storeCode: String,
        marketItemId: String,
        gamebaseProductId: String,
        buildUserInfo: JSONObject,
        payload: String?
    ): Pair<PurchasableReceipt?, GamebaseException?> = withContext(Dispatchers.Main) {
        return@withContext suspendCoroutine<Pair<PurchasableReceipt?, GamebaseException?>> { continuation ->
            purchasable.requestPurchase(activity, storeCode, marketItemId, gamebaseProductId, buildUserInfo, payload) { receipt, exception ->
                continuation.resume(receipt to exception)
            }
        }
    }

    /**
     * Only a successful, non-null receipt reaches PurchaseEventListener instances; anything else
     * is dropped silently.
     */
    private fun notifyReceiptListeners(
        storeCode: String,
        item: PurchasableReceipt?,
        error: GamebaseException?
    ) {
        // The error passed in decides the outcome: if it is set, no receipt is reported even when
        // one is present.
        if (ErrorUtil.isSuccess(error) && null != item) {
            this@GamebaseToastIap.listeners.filterIsInstance<PurchaseEventListener>().forEach {
                it.onPurchaseRecorded(storeCode, item)
            }
        }
    }

    /**
     * When validation fails, the callback runs at once on the caller's thread; otherwise the work
     * runs in a main-thread coroutine.
     */
    private fun requestActivatedPurchasesInternal(
        appKey: String,
        webSocket: WebSocketClient?,
        purchasable: GamebaseToastPurchasable?,
        activity: Activity,
        purchasableConfiguration: PurchasableConfiguration,
        storeCode: String,
        tag: String,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>?
    ) {
        val error = this@GamebaseToastIap.validatePurchaseState(webSocket, purchasable)
        if (ErrorUtil.isError(error)) {
            callback?.onCallback(null, error)
        } else {
            // Everything after launch, including the callback, runs on the main thread, so the
            // wrapper's main-thread post adds a further hop.
            CoroutineLauncher.launchOn(tag, Dispatchers.Main) {
                val (receiptList, purchaseError) = suspendCoroutine<Pair<List<PurchasableReceipt>?, GamebaseException?>> { continuation ->
                    purchasable!!.requestActivatedPurchases(
                        activity,
                        storeCode,
                        purchasableConfiguration
                    ) { receipts, exception ->
                        continuation.resume(receipts to exception)
                    }
                }
                // Runs even if the store failed; a null receipt list then yields null with no
                // lookup error.
                val (validReceiptList, validPurchaseError) = toValidReceiptWithException(receiptList, appKey, webSocket!!, storeCode)
                validReceiptList?.forEach {
                    // Each receipt is gated on the store's error, so if the store reported an
                    // error no receipt events fire.
                    notifyReceiptListeners(storeCode, it, purchaseError)
                }
                // The store's error wins over id-lookup errors; a lookup error is passed on only
                // when the store call succeeded.
                callback?.onCallback(
                    validReceiptList,
                    if (purchaseError == null) validPurchaseError else purchaseError
                )
            }
        }
    }

    private fun notifyActivatedPurchases(
        callback: GamebaseDataCallback<List<PurchasableReceipt>>,
        receiptList: List<PurchasableReceipt>?,
        error: GamebaseException?
    ) {
        runOnMainThread {
            callback.onCallback(
                receiptList,
                error
            )
        }
    }

    /**
     * Fetches unconsumed consumables. On store failure the raw list and the error go to purchase
     * listeners and the callback; on success the list goes through id filling first.
     */
    private fun requestItemListOfNotConsumedInternal(
        appKey: String,
        webSocket: WebSocketClient?,
        purchasable: GamebaseToastPurchasable?,
        activity: Activity,
        purchasableConfiguration: PurchasableConfiguration,
        storeCode: String,
        tag: String,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>?
    ) {
        val error = this@GamebaseToastIap.validatePurchaseState(webSocket, purchasable)
        if (ErrorUtil.isError(error)) {
            callback?.onCallback(null, error)
        } else {
            CoroutineLauncher.launchOn(tag, Dispatchers.Main) {
                val (receiptList, purchaseError) = suspendCoroutine<Pair<List<PurchasableReceipt>?, GamebaseException?>> { continuation ->
                    purchasable!!.requestConsumablePurchases(
                        activity,
                        storeCode,
                        purchasableConfiguration
                    ) { receipts, exception ->
                        continuation.resume(receipts to exception)
                    }
                }
                // On store failure id filling is skipped, so receipts reach listeners without
                // Gamebase product ids.
                if (ErrorUtil.isError(purchaseError)) {
                    this@GamebaseToastIap.notifyPurchaseListeners(appKey, null, receiptList, purchaseError)
                    callback?.onCallback(receiptList, purchaseError)
                } else {
                    // The non-null assertion rests on the validation above; lookups run for every
                    // receipt at the same time.
                    val (validReceiptList, validPurchaseError) = toValidReceiptWithException(receiptList, appKey, webSocket!!, storeCode)
                    if (validReceiptList != null) {
                        validReceiptList.forEach {
                            notifyReceiptListeners(storeCode, it, purchaseError)
                        }
                        // Purchase listeners are told only when some list came back; when every
                        // lookup failed, they heard about each failure inside
                        // toValidReceiptWithException instead.
                        this@GamebaseToastIap.notifyPurchaseListeners(appKey, null, validReceiptList, validPurchaseError)
                    }
                    callback?.onCallback(validReceiptList, validPurchaseError)
                }
            }
        }
    }

    /**
     * Posts the result to the main thread unchanged.
     */
    private fun notifyNotConsumedItems(
        callback: GamebaseDataCallback<List<PurchasableReceipt>>,
        receiptList: List<PurchasableReceipt>?,
        error: GamebaseException?
    ) {
        runOnMainThread {
            callback.onCallback(
                receiptList,
                error
            )
        }
    }

    /**
     * Discards the receipt list: the caller gets (null, null) on success and (null, error) on
     * failure, so only the error carries information.
     */
    private fun notifyRetryTransactionResult(
        callback: GamebaseDataCallback<PurchasableRetryTransactionResult?>,
        receiptList: List<PurchasableReceipt>?,
        error: GamebaseException?
    ) {
        // ErrorUtil decides success, so a null error counts as success here.
        if (ErrorUtil.isSuccess(error)) {
            runOnMainThread { callback.onCallback(null, null) }
        } else {
            runOnMainThread { callback.onCallback(null, error) }
        }
    }

    /**
     * Subscription statuses are market-item entities too, so they get Gamebase product ids the
     * same way as receipts; no listeners are notified in this flow.
     */
    private fun requestSubscriptionsStatusInternal(
        appKey: String,
        webSocket: WebSocketClient?,
        purchasable: GamebaseToastPurchasable?,
        activity: Activity,
        purchasableConfiguration: PurchasableConfiguration,
        storeCode: String,
        tag: String,
        callback: GamebaseDataCallback<List<PurchasableSubscriptionStatus>>?
    ) {
        val error = this@GamebaseToastIap.validatePurchaseState(webSocket, purchasable)
        if (ErrorUtil.isError(error)) {
            callback?.onCallback(null, error)
        } else {
            CoroutineLauncher.launchOn(tag, Dispatchers.Main) {
                val (statusList, purchaseError) = suspendCoroutine<Pair<List<PurchasableSubscriptionStatus>?, GamebaseException?>> { continuation ->
                    purchasable!!.requestSubscriptionsStatus(
                        activity,
                        storeCode,
                        purchasableConfiguration
                    ) { statuses, exception ->
                        continuation.resume(statuses to exception)
                    }
                }

                // As with activated purchases, the store error takes precedence and a null status
                // list gives (null, null).
                val (validReceiptList, validPurchaseError) = toValidReceiptWithException(statusList, appKey, webSocket!!, storeCode)
                callback?.onCallback(validReceiptList, if (purchaseError == null) validPurchaseError else purchaseError)
            }
        }
    }

    private fun notifySubscriptionsStatus(
        callback: GamebaseDataCallback<List<PurchasableSubscriptionStatus>>,
        purchasableItems: List<PurchasableSubscriptionStatus>?,
        error: GamebaseException?
    ) {
        runOnMainThread {
            callback.onCallback(
                purchasableItems,
                error
            )
        }
    }

    /**
     * Reduces a list lookup to one product. An empty or null list fails with 4006 naming the
     * market item id; a failure is passed through by an unchecked cast of its value type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun toSingleProduct(
        productsResult: GamebaseResult<GamebaseException, List<GamebaseProduct>>,
        storeCode: String,
        marketItemId: String
    ): GamebaseResult<GamebaseException, GamebaseProduct> = when (productsResult) {
        is GamebaseResult.Success -> {
            val products = productsResult.value

            // A null list from an unparsed response is handled the same way as an empty list.
            if (products.isNullOrEmpty()) {
                val error = GamebaseError.newErrorWithAppendMessage(
                    GamebaseToastIap::class.java.name,
                    4006,
                    "with marketItemId '$marketItemId'."
                )
                GamebaseResult.failure(error)
            } else {
                // Several products for one market item id do not cause a failure; an internal
                // report listing them is sent and processing continues.
                if (products.size > 1) {
                    val message = "The store code '$storeCode' does not support N:1 items.\n" +
                        "Two or more 'gamebaseProductId's are mapped to one marketItemId '$marketItemId'.\n" +
                        " : ${products.joinToString()}"

                    sendInternalReport("GamebaseToastIap.Either.firstOrFail", message)
                }
                // With two matches [P1, P2], P1 is returned, so the server's order decides which
                // id is used.
                GamebaseResult.success(products[0])
            }
        }
        is GamebaseResult.Failure -> productsResult as GamebaseResult<GamebaseException, GamebaseProduct>
    }

    /**
     * Only this exact store code with a null or empty value matches; any other store, or a
     * non-empty id, does not.
     */
    private fun isAmazonStoreWithEmptyValue(storeCode: String?, value: String?): Boolean {
        return storeCode == "AMAZON" && value.isNullOrEmpty()
    }

    /**
     * Checks run in order and the first failure wins: a missing web socket is reported even when
     * the user is also logged out; null means all checks passed.
     */
    private fun validatePurchaseState(
        webSocket: WebSocketClient?,
        purchasable: GamebaseToastPurchasable?
    ): GamebaseException? = when {
        webSocket == null -> {
            Logger.w("GamebaseToastIap", "'webSocket' is null.")
            GamebaseError.newErrorWithAppendMessage(
                GamebaseToastIap::class.java.name,
                4001,
                "'webSocket' is null."
            )
        }
        purchasable == null -> {
            Logger.w("GamebaseToastIap", "'purchasable' is null.")
            GamebaseError.newErrorWithAppendMessage(
                GamebaseToastIap::class.java.name,
                4001,
                "'purchasable' is null."
            )
        }
        // Logged in means a non-blank user id; whitespace alone counts as logged out, giving error
        // code 2.
        !isLoggedIn() -> {
            Logger.w("GamebaseToastIap", "Not logged in.")
            GamebaseError.newError(GamebaseToastIap::class.java.name, 2)
        }
        else -> null
    }

    /**
     * Only PurchaseEventListener instances get purchase outcomes; itemSeq or gamebaseProductId is
     * null depending on which requestPurchase was used.
     */
    private fun notifyPurchaseResultListeners(
        appKey: String,
        storeCode: String,
        itemSeq: Long?,
        gamebaseProductId: String?,
        payload: String?,
        purchasableReceipt: PurchasableReceipt?,
        error: GamebaseException?
    ) {
        listeners.filterIsInstance<PurchaseEventListener>().forEach {
            it.onPurchaseSuccess(appKey, storeCode, itemSeq, gamebaseProductId, payload, purchasableReceipt, error)
        }
    }

    /**
     * Used both for whole lists and for single entities whose lookup failed, in which case the
     * receipt list is null.
     */
    private fun notifyPurchaseListeners(
        appKey: String,
        purchasableEntity: PurchasableEntity?,
        purchasableReceipts: List<PurchasableReceipt>?,
        error: GamebaseException?
    ) {
        listeners.filterIsInstance<PurchaseListener>().forEach {
            it.onPurchaseListResult(appKey, purchasableEntity, purchasableReceipts, error)
        }
    }

    /**
     * Sent only by notifyConfigAndCallback, once per item-list request.
     */
    private fun notifyConfigListeners(
        appKey: String,
        purchaseInitSettings: JSONObject?,
        error: GamebaseException?
    ) {
        listeners.filterIsInstance<PurchaseConfigListener>().forEach {
            it.onPurchaseInitialized(appKey, purchaseInitSettings, error)
        }
    }

    // Returns the entities whose ids could be filled in; if none could, the first lookup error.
    private suspend fun <T : PurchasableEntity> toValidReceiptWithException(
        receiptList: List<T>?,
        appKey: String,
        webSocket: WebSocketClient,
        storeCode: String
    ): Pair<List<T>?, GamebaseException?> {
        // Traces: null input gives (null, null); an empty list gives (empty, null); [ok, fail]
        // gives ([ok], null) after reporting the failure; [fail1, fail2] gives (null, fail1's
        // error).
        return receiptList?.let { notNullReceiptList ->
            toFilledIdWithException(notNullReceiptList, webSocket, storeCode).let { targetList ->
                targetList.forEach {
                    if (ErrorUtil.isError(it.second)) {
                        notifyPurchaseListeners(appKey, it.first, null, it.second)
                    }
                }
                targetList.mapNotNull {
                    it.first
                }.takeIf {
                    it.isNotEmpty()
                } ?: (targetList.firstNotNullOfOrNull { it.second }?.let {
                    // This return exits the whole function, which is why the all-failed case
                    // carries no trailing null error.
                    return null to it
                } ?: emptyList<T>())
            }
        } to null
    }

    /**
     * Each pair holds either the entity with its id filled in, or null and the lookup error;
     * output order matches input order.
     */
    private suspend fun <T : PurchasableEntity> toFilledIdWithException(
        receiptList: List<T>,
        webSocket: WebSocketClient,
        storeCode: String
    ): List<Pair<T?, GamebaseException?>> = coroutineScope {
        // Lookups run as concurrent children of coroutineScope, so one failure does not stop the
        // others, and all of them finish before the function returns.
        receiptList.map { entity ->
            async {
                val marketItemId = entity.marketItemId
                // For the store code matched by isAmazonStoreWithEmptyValue, an entity with no
                // market item id is kept as it is, with no server call.
                if (isAmazonStoreWithEmptyValue(storeCode, marketItemId)) {
                    Pair<T?, GamebaseException?>(entity, null)
                } else {
                    val productResult = toSingleProduct(
                        requestProductsByIds(webSocket, marketItemId.orEmpty()),
                        storeCode,
                        marketItemId.orEmpty()
                    )
                    when (productResult) {
                        is GamebaseResult.Success -> {
                            // The entity passed in is modified in place; a null product value sets
                            // the id to null but still counts as success.
                            entity.gamebaseProductId = productResult.value?.gamebaseProductId
                            Pair<T?, GamebaseException?>(entity, null)
                        }
                        is GamebaseResult.Failure -> Pair<T?, GamebaseException?>(null, productResult.error)
                    }
                }
            }
        }.awaitAll()
    }

    /**
     * Parsed from a single-product server response; toString gives the JSON form.
     */
    data class GamebaseProductResponse(
        val product: GamebaseProduct?
    ): ValueObject() {
        override fun toString(): String {
            return toJsonString()
        }

        companion object {
            @JvmStatic
            fun from(jsonString: String?): GamebaseProductResponse? {
                // Returns null for null input or a parse failure, so callers cannot tell a missing
                // response from a malformed one.
                if (jsonString == null) return null

                return try {
                    ValueObject.fromJson(jsonString, GamebaseProductResponse::class.java)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    /**
     * products holds the valid entries and invalidProducts the rest; only RequestItemType.ALL
     * reads the second list.
     */
    data class GamebaseProductListResponse(
        val products: List<GamebaseProduct>?,

        val invalidProducts: List<GamebaseProduct>?
    ): ValueObject() {
        override fun toString(): String {
            return toJsonString()
        }

        companion object {
            @JvmStatic
            fun from(jsonString: String?): GamebaseProductListResponse? {
                if (jsonString == null) return null

                return try {
                    ValueObject.fromJson(jsonString, GamebaseProductListResponse::class.java)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    /**
     * Server-side record linking a store market item id to a Gamebase product id, name and active
     * flag.
     */
    data class GamebaseProduct(
        val marketItemId: String?,

        val gamebaseProductId: String?,

        val gamebaseProductName: String?,

        val isActive: Boolean
    ): ValueObject() {
        override fun toString(): String {
            return toJsonString()
        }
    }

    /**
     * Chooses whether server products marked invalid are included in the merge.
     */
    enum class RequestItemType {
        ONLY_VALID,
        ALL
    }

    companion object {
        /**
         * Handles a purchase-related broadcast; a null intent is not filtered out and goes on to
         * handlePurchaseUpdated.
         */
        fun onReceivedBroadcast(context: Context?, intent: Intent?) {
            // A logged-out user gets only the purchaseUpdated event with an empty payload, and no
            // purchase handling runs.
            if (!isLoggedIn()) {
                GamebaseEventHandlerManager.sendEvent(GamebaseEventMessage("purchaseUpdated", ""))
                return
            }
            // Intents carrying this extra are ignored here.
            if (intent != null && intent.hasExtra("INAPP_PURCHASE_DATA")) {
                return
            }

            Logger.d("GamebaseToastIap", "GamebaseToastIap.onReceivedBroadcast() : $intent")

            GamebaseCore.getInstance().getToastIap()?.let {
                // Returns quietly when no instance exists or initialize has not produced a
                // purchase object.
                val purchasable = it.purchasable ?: return
                handlePurchaseUpdated(it, purchasable)
            }
        }

        @JvmStatic
        private fun isLoggedIn(): Boolean {
            val userId = Gamebase.getUserID()
            return !userId.isNullOrBlank()
        }
    }
}
