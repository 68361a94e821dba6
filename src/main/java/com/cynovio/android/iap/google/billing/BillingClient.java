/*
 * Declares the billing operations used by the rest of the module, implemented by BillingClientImpl
 * over the Google Play Billing library. startSetup must come first because it creates the
 * underlying client; before it, and after dispose, operations report a null-client response.
 * launchPurchaseFlow returns no purchase result: results arrive at the listener set with
 * setPurchaseListener. The query, consume and acknowledge methods block the calling thread until
 * the library answers, so they must run off the main thread.
 */
package com.cynovio.android.iap.google.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.List;

/**
 * Google Play 결제와 서비스 간의 통신을 관리하기 위한 인터페이스.
 */
public interface BillingClient {
    /**
     * 구매 결과를 전달할 리스너를 설정한다.
     *
     * @param purchaseListener 결과를 전달할 리스너.
     */
    void setPurchaseListener(PurchasesUpdatedListener purchaseListener);

    /**
     * Google Play 과 연결을 시도한다.
     *
     * @param listener 결과를 전달 받을 콜백.
     */
    void startSetup(SetupListener listener);

    /**
     * 결제 흐름을 시작한다. 성공할 경우 연동 시 등록한 리스너를 통해 결과를 전달 한다.
     *
     * @param activity         구매 UI를 표시할 Activity.
     * @param purchaseFlowInfo 구매 식별자를 담은 요청 정보.
     */
    void launchPurchaseFlow(Activity activity, BillingFlowParams purchaseFlowInfo);

    /**
     * 등록된 구매 건을 조회한다.
     *
     * @param skuType 구매 타입.
     * @return 구매되어 등록된 구매 건 리스트.
     * @throws BillingException 응답 처리 과정에서 오류가 발생한 경우.
     * @throws InterruptedException 처리 과정이 중단된 경우.
     */
    List<Purchase> queryPurchases(String skuType) throws BillingException, InterruptedException;


    /**
     * 구매 가능한 상품 정보를 요청한다.
     *
     * @param params 요청할 상품 식별자를 포함한 정보.
     * @return 상품 정보 리스트.
     * @throws BillingException 응답 처리 과정에서 오류가 발생한 경우.
     * @throws InterruptedException 처리 과정이 중단된 경우.
     */
    List<SkuDetails> querySkuDetails(SkuDetailsParams params) throws BillingException, InterruptedException;


    /**
     * 소모성 상품을 소진한다.
     *
     * @param consumeParams 소모 정보.
     * @throws BillingException 응답 처리 과정에서 오류가 발생한 경우.
     * @throws InterruptedException 처리 과정이 중단된 경우.
     */
    void consumePurchase(ConsumeParams consumeParams) throws BillingException, InterruptedException;


    /**
     * 구매를 승인 처리한다.
     *
     * @param acknowledgePurchaseParams 승인 정보.
     * @throws BillingException 응답 처리 과정에서 오류가 발생한 경우.
     * @throws InterruptedException 처리 과정이 중단된 경우.
     */
    void acknowledgePurchase(AcknowledgePurchaseParams acknowledgePurchaseParams) throws BillingException, InterruptedException;

    /**
     * 클라이언트의 자원을 해제한다.
     */
    void dispose();

    /**
     * 결제 청구 라이브러리 버전을 가져온다.
     *
     * @return 버전 정보.
     */
    String getVersion();

    /**
     * Receives the connection result of startSetup, posted to the main thread; any non-zero
     * response code means setup failed.
     */
    interface SetupListener {
        void onSetupFinished(BillingResult response);
    }

    /**
     * 결제 클라이언트를 생성하는 과정을 구성하기 위한 빌더 클래스.
     */
    final class BillingClientBuilder {
        private final Context context;
        private PurchasesUpdatedListener purchaseListener;

        public BillingClientBuilder(Context context) {
            this.context = context;
        }

        /**
         * Only stores the application context and the listener; no connection is made until
         * startSetup is called on the returned client.
         */
        public BillingClient build() {
            return new BillingClientImpl(context, purchaseListener);
        }
    }
}
