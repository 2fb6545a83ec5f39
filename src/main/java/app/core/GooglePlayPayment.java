/*
 * Wraps the Play Billing client to sell and restore the four subscription SKUs in skuIds, and
 * reports each attempt's outcome through onPayComplete. The constructor connects the client and
 * loads cached SKU details from the "skuMap" preferences. Once setup succeeds, getSkuMap queries
 * fresh details, saves them and passes them to onSkuMapReady. startPay and restorePurchase set the
 * paying flag. Each purchase reached from the billing flow, the purchase update callback or a
 * subscription query is parsed and posted to a server on a background thread, and the reply is
 * saved to the "user" preferences. callOnPayComplete clears paying, so only the first result of an
 * attempt reaches the subclass, and a lost connection is rebuilt after one second until
 * endConnection sets closed.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.mqjsq.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must implement onPayComplete and may override onSkuMapReady. The class registers
 * itself as the state, purchase update and SKU details listener, so all three kinds of billing
 * callback arrive at this one object.
 */
abstract class GooglePlayPayment implements BillingClientStateListener, PurchasesUpdatedListener, SkuDetailsResponseListener {
    // BillingClientStateListener    BillingClient    回调
    // SkuDetailsResponseListener       从Google Play获取商品信息回调
    // PurchasesUpdatedListener     购买商品


    private static final List skuIds = Arrays.asList("s1m", "s3m", "s6m", "s12m");

    /**
     * Used for the billing client, preferences, string resources and the UI thread. It stays null
     * when the constructor gets null, and most paths check it and fail early with a message or a
     * log entry.
     */
    private Activity activity;
    /**
     * Replaced by initBillingClient on each reconnect and set to null by endConnection; isReady
     * treats null as not ready.
     */
    private BillingClient billingClient;
    /**
     * Maps SKU id to details. It is filled from preferences at construction and replaced as a
     * whole by onSkuDetailsResponse rather than changed in place, so a map already returned by
     * getSkuMap stays a fixed snapshot.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Seconds since the epoch of the last successful details query, persisted as
     * "skuMapUpdateTime". It is 0 when nothing was ever saved, which makes the cache count as
     * stale.
     */
    private long skuMapUpdateTime;
    /**
     * Set by endConnection; it stops the one-second reconnect scheduling after a disconnect or a
     * failed setup.
     */
    private boolean closed;
    /**
     * True from startPay or restorePurchase until the first callOnPayComplete. While it is false,
     * callOnPayComplete drops results, so late or repeated outcomes are not delivered.
     */
    private boolean paying;

    /**
     * Hook run on the UI thread with each freshly queried map; it does nothing by default.
     */
    void onSkuMapReady(Map<String, SkuDetails> skuDetailsMap) {
    }

    /**
     * Called on the UI thread. sku, msg and redirectToEvent are never null, only empty, and most
     * failures pass an empty sku. redirectToEvent is "REDIR_UPDATE_APP" only when the server asks
     * for an app update.
     */
    abstract void onPayComplete(String sku, boolean success, String msg, String redirectToEvent);


    GooglePlayPayment(Activity context) {
        CacheLogger.logInfo("PaymentGooglePlay", "Payment create");
        // With a null activity no client is created and no cache is loaded, so later purchase or
        // restore calls end in the "Google Play not ready" failure.
        if (context == null) {
            CacheLogger.logError("PaymentGooglePlay", "context == null");
            return;
        }
        activity = context;

        // The connection completes asynchronously and onBillingSetupFinished triggers the first
        // refresh. loadSkuDetailsMap fills the map at once from the cache, so details are
        // available before that refresh.
        initBillingClient();

        loadSkuDetailsMap();
    }

    // 商品信息表
    // 首次调用时，异步刷新，返回空或过期数据
    Map<String, SkuDetails> getSkuMap() {
        CacheLogger.logInfo("PaymentGooglePlay", "getSkuMap");
        // The current map is captured before any refresh starts. The caller gets the cached,
        // possibly empty, map, and the refreshed one arrives later through onSkuMapReady.
        Map<String, SkuDetails> skuMap = skuDetailsMap;
        if (isReady()) {
            long now = System.currentTimeMillis() / 1000;
            // Refreshes when any of the four SKUs is missing or the saved time is more than 60
            // seconds away in either direction. For example, saved 1000 and now 1061 gives 61 > 60
            // and refreshes; a saved time ahead of a clock that was set back also counts as stale.
            if (skuMap.size() < skuIds.size()
                    || now - skuMapUpdateTime > 60
                    || skuMapUpdateTime - now > 60
            ) {
                refreshSkuDetails();
            }
        }
        return skuMap;
    }

    // 购买
    void startPay(String sku) {
        CacheLogger.logInfo("PaymentGooglePlay", "startPay");
        // A second call while a result is outstanding is only logged; the flag stays set and a new
        // flow starts.
        if (paying) {
            CacheLogger.logWarn("PaymentGooglePlay", "startPay callOnComplete");
        }
        // paying must be set before launching, because every failure inside launchPurchaseFlow
        // ends in finishPay, which delivers only while paying is true.
        paying = true;
        launchPurchaseFlow(sku);
    }

    // 恢复已有订阅
    void restorePurchase() {
        CacheLogger.logInfo("PaymentGooglePlay", "restorePurchase");

        if (paying) {
            CacheLogger.logWarn("PaymentGooglePlay", "restorePurchase isPaying");
        }
        paying = true;
        // An empty failedMsg makes offlineRestore fall back to the restore_fail and check_sub
        // string resources when no subscription is found.
        offlineRestore("");
    }

    /**
     * Passes no redirect event. Every failure in this class goes through here except the server's
     * update-required reply.
     */
    void finishPay(String sku, boolean success, String msg) {
        callOnPayComplete(sku, success, msg, "");
    }

    /**
     * Synchronized because results can arrive at the same time from billing callbacks and from
     * purchase-posting threads; testing and clearing paying under the lock lets exactly one of
     * them through.
     */
    synchronized void callOnPayComplete(String sku, final boolean success, String msg, String redirectToEvent) {
        if (!paying) {
            CacheLogger.logInfo("PaymentGooglePlay", "callOnPayComplete !callOnComplete");
            return;
        }
        CacheLogger.logInfo("PaymentGooglePlay", "callOnPayComplete");
        paying = false;

        // Nulls become empty strings so onPayComplete never sees null; for example,
        // launchPurchaseFlow passes a null sku when none was given.
        if (sku == null) {
            sku = "";
        }
        if (msg == null) {
            msg = "";
        }
        if (redirectToEvent == null) {
            redirectToEvent = "";
        }

        // Copied into final locals because the parameters are reassigned above, and the anonymous
        // Runnable can capture only final or effectively final values.
        final String _sku = sku;
        final String _msg = msg;
        final String _redirectToEvent = redirectToEvent;

        // Completions can come from the network thread in sendPurchaseToServer, so delivery is
        // moved to the UI thread; with no activity, through the main looper.
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                onPayComplete(_sku, success, _msg, _redirectToEvent);
            }
        };
        if (activity != null) {
            activity.runOnUiThread(delivery);
        } else {
            new Handler(Looper.getMainLooper()).post(delivery);
        }
    }

    void endConnection() {
        // closed is set even when there is no client. A reconnect task that is already scheduled
        // then finds billingClient changed to null and returns.
        closed = true;
        if (billingClient == null) {
            CacheLogger.logWarn("PaymentGooglePlay", "endConnection, mBillingClient == null");
            return;
        }
        CacheLogger.logInfo("PaymentGooglePlay", "endConnection");
        billingClient.endConnection();
        // With the field cleared, isReady is false, so later calls fail with "not ready" instead
        // of using the ended client.
        billingClient = null;
    }

    /**
     * Queries owned subscriptions and sends each one through handlePurchase. Restore uses it, and
     * so does onPurchasesUpdated when its list is empty. A non-empty failedMsg replaces the
     * default message for the case where nothing is found.
     */
    private void offlineRestore(final String failedMsg) {
        CacheLogger.logInfo("PaymentGooglePlay", "offlineRestore");
        if (!isReady()) {
            CacheLogger.logInfo("PaymentGooglePlay", "offlineRestore !isReady()");
            finishPay("", false, "Google Play not ready, retry later");
            return;
        }
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List purchases) {
                // Only the list is inspected, not the result code, so any query that yields no
                // purchases ends here and is reported as no subscription.
                if (purchases == null || purchases.size() == 0) {
                    CacheLogger.logInfo("PaymentGooglePlay", "offlineRestore no purchasesList");

                    String msg;
                    // The message is chosen in this order: the caller's failedMsg, then the two
                    // string resources joined by a newline, and the fixed English text only when
                    // activity is null.
                    if (failedMsg != null && !failedMsg.equals("")) {
                        msg = failedMsg;
                    } else if (activity != null) {
                        msg = activity.getString(R.string.restore_fail) + "\n" +
                                activity.getString(R.string.check_sub);
                    } else {
                        msg = "No subscription or subscription has expired.\n" +
                                "Please check subscription status in \"Google Play Store\" > \"Menu\" > \"Subscriptions\".\n"
                                + "Contact via APP \"Menu\" > \"Contact\" for restore valid subscription fail.";
                    }
                    finishPay("", false, msg);
                    return;
                }

                CacheLogger.logInfo("PaymentGooglePlay", "offlineRestore purchasesList.size()=" + purchases.size());
                // More than one subscription is only logged. Each one is still posted, and
                // whichever server reply finishes first decides the result, because
                // callOnPayComplete lets only one through.
                if (purchases.size() != 1) {
                    CacheLogger.logWarn("PaymentGooglePlay", "offlineRestore purchasesList.size() != 1");
                }

                Iterator iterator = purchases.iterator();
                while (iterator.hasNext()) {
                    Purchase purchase = (Purchase) iterator.next();
                    handlePurchase(purchase);
                }
            }
        });
    }

    /**
     * Rebuilds the map from the "skuMap" preferences, which hold one JSON string per SKU id as
     * written by onSkuDetailsResponse. Missing entries are skipped and unparsable ones are logged
     * and skipped, so the map may hold fewer than four entries, which getSkuMap treats as stale.
     */
    private void loadSkuDetailsMap() {
        CacheLogger.logInfo("PaymentGooglePlay", "loadSkuDetailsMap");
        if (activity == null) {
            CacheLogger.logWarn("PaymentGooglePlay", "mActivity == null");
            return;
        }
        // restore saved SkuMap
        Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
        SharedPreferences sp = activity.getSharedPreferences("skuMap", Context.MODE_PRIVATE);
        Iterator iter = skuIds.iterator();
        while (iter.hasNext()) {
            String sku = (String) iter.next();
            String jsonStr = sp.getString(sku, null);
            if (jsonStr == null) {
                continue;
            }
            try {
                SkuDetails sk = new SkuDetails(jsonStr);
                skuDetailsMap.put(sku, sk);
            } catch (org.json.JSONException e) {
                CacheLogger.logWarn("PaymentGooglePlay", "sku jsonStr not json, jsonStr=" + jsonStr);
            }
        }
        // The field is replaced in one assignment, never filled step by step.
        this.skuDetailsMap = skuDetailsMap;
        // A missing timestamp reads as 0, far in the past, so the first getSkuMap call after the
        // client is ready refreshes.
        skuMapUpdateTime = sp.getLong("skuMapUpdateTime", 0);
    }

    // 初始化Google Play计费客户端
    private void initBillingClient() {
        // Ends any existing client before building a new one, so a reconnect does not leave an
        // older connection open.
        CacheLogger.logInfo("PaymentGooglePlay", "initBillingClient");
        // Establish a new connection to Google Play.
        if (billingClient != null) {
            billingClient.endConnection();
        }
        billingClient = null;
        if (activity == null) {
            CacheLogger.logWarn("PaymentGooglePlay", "mActivity == null");
            return;
        }
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // The result comes back through onBillingSetupFinished or onBillingServiceDisconnected on
        // this same object.
        billingClient.startConnection(this);
    }

    private boolean isReady() {
        if (billingClient == null) {
            CacheLogger.logWarn("PaymentGooglePlay", "mBillingClient == null");
            return false;
        }
        return billingClient.isReady();
    }

    // 更新商品表
    private void refreshSkuDetails() {
        // Requests all four ids as subscriptions; the answer arrives in onSkuDetailsResponse. When
        // the client is not ready nothing happens, and onBillingSetupFinished retries through
        // getSkuMap once setup succeeds.
        CacheLogger.logInfo("PaymentGooglePlay", "flush sku");
        if (!isReady()) {
            CacheLogger.logWarn("PaymentGooglePlay", "flush sku !isReady");
            return;
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuIds).setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(params.build(), this);
    }

    @Override
    public void onSkuDetailsResponse(BillingResult result, List skuDetailsList) {
        // On a null list or a non-OK code, the existing map and timestamp stay unchanged, so the
        // next getSkuMap call on a ready client tries again.
        if (skuDetailsList == null) {
            CacheLogger.logWarn("PaymentGooglePlay", "onSkuDetailsResponse, skuDetailsList == null");
            return;
        }
        int resultCode = result.getResponseCode();
        if (resultCode != BillingClient.BillingResponseCode.OK) {
            CacheLogger.logWarn("PaymentGooglePlay", "onSkuDetailsResponse, resultCode= " + resultCode
                    + ", msg=" + result.getDebugMessage());
            return;
        }
        CacheLogger.logInfo("PaymentGooglePlay", "onSkuDetailsResponse OK, resultCode= " + resultCode);
        SharedPreferences.Editor editor;
        if (activity == null) {
            CacheLogger.logWarn("PaymentGooglePlay", "mActivity == null");
            editor = null;
        } else {
            editor = activity.getSharedPreferences("skuMap", Context.MODE_PRIVATE).edit();
            if (editor == null) {
                CacheLogger.logWarn("PaymentGooglePlay", "getSharedPreferences editor  == null");
            }
        }
        // The new map holds only the SKUs in this response. One that the store no longer returns
        // drops out of memory, but its saved preference entry is not removed.
        final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

        Iterator iter = skuDetailsList.iterator();
        while (iter.hasNext()) {
            SkuDetails sk = (SkuDetails) iter.next();
            String sku = sk.getSku();

            CacheLogger.logInfo("PaymentGooglePlay", "sku=" + sku +
                    " priceStr=" + sk.getPrice() +
                    " type=" + sk.getType()
            );

            skuDetailsMap.put(sku, sk);

            if (editor != null) {
                // The raw JSON is stored so that loadSkuDetailsMap can rebuild SkuDetails through
                // its JSON constructor.
                editor.putString(sku, sk.getOriginalJson());
            }
        }

        // Seconds, matching the unit getSkuMap compares against.
        long now = System.currentTimeMillis() / 1000;
        this.skuMapUpdateTime = now;
        this.skuDetailsMap = skuDetailsMap;

        if (editor != null) {
            editor.putLong("skuMapUpdateTime", now);
            editor.apply();
        }
        // Posted to the UI thread so that onSkuMapReady always runs there, with the same map
        // object just stored in the field.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onSkuMapReady(skuDetailsMap);
            }
        });
    }

    private void launchPurchaseFlow(final String sku) {
        // Checks run in order: sku, readiness, subscription support, cached details and activity,
        // and each failure ends in finishPay. Details must already be in skuDetailsMap; a miss
        // also starts a refresh so that a later attempt can succeed.
        CacheLogger.logInfo("PaymentGooglePlay", "startPay sku=" + sku);
        if (sku == null || sku.isEmpty()) {
            CacheLogger.logWarn("PaymentGooglePlay", "no sku");
            finishPay(sku, false, "No service, please try again later");
            return;
        }

        if (!isReady()) {
            CacheLogger.logWarn("PaymentGooglePlay", "!isReady");
            finishPay(sku, false, "Google Play not ready, retry later");
            return;
        }

        // Only FEATURE_NOT_SUPPORTED stops the flow; any other non-OK code falls through. The
        // second isFeatureSupported call only supplies the logged code and message.
        if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode()
                == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) { // -2
            BillingResult clientBillingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            CacheLogger.logWarn("PaymentGooglePlay", "!isFeatureSupported, resultCode=" + clientBillingResult.getResponseCode()
                    + ", msg=" + clientBillingResult.getDebugMessage()
            );

            finishPay(sku, false, "Not Supported");
            return;
        }

        final SkuDetails skuDetails = skuDetailsMap.get(sku);
        if (skuDetails == null) {
            CacheLogger.logWarn("PaymentGooglePlay", "skuDetails == null");
            finishPay(sku, false, "Refresh failed, please try again later");
            refreshSkuDetails();
            return;
        }
        if (activity == null) {
            CacheLogger.logWarn("PaymentGooglePlay", "mActivity == null");
            finishPay(sku, false, "Error");
            return;
        }

        // Owned subscriptions are queried first so that buying a plan while one is active becomes
        // a replacement.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List purchases) {
                BillingFlowParams.SubscriptionUpdateParams replace = null;
                if (purchases != null && purchases.size() > 0) {
                    if (purchases.size() == 1) {
                        CacheLogger.logInfo("PaymentGooglePlay", "doStartPay purchasesList.size() == 1");
                    } else {
                        CacheLogger.logWarn("PaymentGooglePlay", "doStartPay purchasesList.size() != 1");
                    }

                    // Only the first listed purchase's token is used; any extra ones are logged
                    // above and left as they are.
                    Purchase purchase = (Purchase) purchases.get(0);
                    if (purchase != null) {
                        // 用新订阅替换当前订阅
                        String oldPurchaseToken = purchase.getPurchaseToken();
                        replace = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldSkuPurchaseToken(oldPurchaseToken)
                                .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION).build();
                    }
                }

                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
                if (replace != null) {
                    builder.setSubscriptionUpdateParams(replace);
                }
                BillingFlowParams flowParams = builder.build();

                // OK means the purchase screen was shown. The outcome then arrives through
                // onPurchasesUpdated, so paying stays set.
                BillingResult launchResult = billingClient.launchBillingFlow(activity, flowParams);
                if (launchResult.getResponseCode() == BillingClient.BillingResponseCode.OK) { // 0
                    return;
                }

                CacheLogger.logWarn("PaymentGooglePlay", "launchBillingFlow fail, resultCode=" + launchResult.getResponseCode()
                        + ", msg=" + launchResult.getDebugMessage()
                );

                finishPay(sku, false, "Fail, launch result code=" + launchResult.getResponseCode() + ")");
            }
        });
    }


    // 更新订阅信息时，由GooglePlay产生的回调
    @Override
    public void onPurchasesUpdated(BillingResult result, List purchases) {
        // Cancel ends the attempt at once. OK and every other code go on to the purchase list, and
        // an empty list falls back to offlineRestore. For example, code 0 with no purchases and no
        // owned subscription is reported as "Fail, error=0".
        int resultCode = result.getResponseCode();
        CacheLogger.logInfo("PaymentGooglePlay", "onPurchasesUpdated resultCode=" + resultCode
                + ", msg=" + result.getDebugMessage());

        switch (resultCode) {
            case BillingClient.BillingResponseCode.USER_CANCELED: // 1 用户取消
                finishPay("", false, "User canceled the operation.");
                return;
            case BillingClient.BillingResponseCode.OK: // 0
                break;
            default:
                CacheLogger.logWarn("PaymentGooglePlay", "onPurchasesUpdated not OK, resultCode=" + resultCode);
                break;
        }

        // offlineRestore receives a non-empty message here, so the string resources are not used
        // on this path.
        if (purchases == null || purchases.size() == 0) {
            CacheLogger.logWarn("PaymentGooglePlay", "onPurchasesUpdated no purchases, resultCode=" + resultCode);
            offlineRestore("Fail, error=" + resultCode);
            return;
        }

        CacheLogger.logInfo("PaymentGooglePlay", "onPurchasesUpdated OK");

        if (purchases.size() != 1) {
            CacheLogger.logWarn("PaymentGooglePlay", "purchases.size() != 1");
        }

        Iterator iterator = purchases.iterator();
        while (iterator.hasNext()) {
            Purchase purchase = (Purchase) iterator.next();
            handlePurchase(purchase);
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Purchases in any state, including PENDING, are sent to the server; the state checks
        // below only log. Both checks fail with "Inner Error" through finishPay.
        if (activity == null) {
            CacheLogger.logWarn("PaymentGooglePlay", "mActivity == null");
            finishPay("", false, "Inner Error");
            return;
        }

        if (purchase == null) {
            CacheLogger.logWarn("PaymentGooglePlay", "purchase == null");
            finishPay("", false, "Inner Error");
            return;
        }

        CacheLogger.logDebug("PaymentGooglePlay", "purchase json: " + purchase.getOriginalJson());
        CacheLogger.logDebug("PaymentGooglePlay", "purchase signature: " + purchase.getSignature());

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) { // 购买已完成
            CacheLogger.logDebug("PaymentGooglePlay", "PurchaseState PURCHASED, " + purchase.getOriginalJson());
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) { // 购买正在等待
            CacheLogger.logInfo("PaymentGooglePlay", "PurchaseState PENDING"
                    + ", isAutoRenewing=" + purchase.isAutoRenewing()
                    + ", originalJson=" + purchase.getOriginalJson());
        }

        final String purchaseJSONStr = purchase.getOriginalJson();
        if (purchaseJSONStr == null || purchaseJSONStr.length() == 0) {
            CacheLogger.logWarn("PaymentGooglePlay", "no jsonStr");
            finishPay("", false, "Purchase Error");
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(purchaseJSONStr);
            // getString throws JSONException when either key is missing, which is reported as
            // "Purchase Error" just like malformed JSON.
            final String productId = jsonObj.getString("productId");
            final String purchaseToken = jsonObj.getString("purchaseToken");

            // A new thread is used because postJson blocks on the network; that thread also
            // delivers the result, which callOnPayComplete moves to the UI thread.
            new Thread() {
                @Override
                public void run() {
                    sendPurchaseToServer(productId, purchaseToken);
                }
            }.start();
        } catch (org.json.JSONException e) {
            CacheLogger.logWarn("PaymentGooglePlay", "not json, purchaseJSONStr=" + purchaseJSONStr);
            finishPay("", false, "Purchase Error");
            return;
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Unless closed, schedules a client rebuild one second later on the main looper.
        CacheLogger.logInfo("PaymentGooglePlay", "onBillingServiceDisconnected");

        if (closed) {
            CacheLogger.logInfo("PaymentGooglePlay", "mBillingClient mIsClosed");
            return;
        }

        // The captured client lets the delayed task skip the rebuild when another path has already
        // replaced billingClient, so disconnect and setup-failure retries do not stack.
        final BillingClient client = billingClient;
        new Handler(activity.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (billingClient != client) {
                            CacheLogger.logInfo("PaymentGooglePlay", "mBillingClient reconnect by other");
                            return;
                        }
                        CacheLogger.logInfo("PaymentGooglePlay", "mBillingClient reconnect");

                        initBillingClient();
                    }
                },
                1000
        );
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // Success triggers the first SKU refresh through getSkuMap, whose return value is not
        // used. Failure schedules the same one-second rebuild as a disconnect, so it repeats each
        // second while setup keeps failing.
        int resultCode = result.getResponseCode();
        CacheLogger.logDebug("PaymentGooglePlay", "onBillingSetupFinished resultCode=" + resultCode);
        if (resultCode == BillingClient.BillingResponseCode.OK) {
            CacheLogger.logInfo("PaymentGooglePlay", "mBillingClient setup/connect success");

            getSkuMap(); // 初始化onBillingSetupFinished时查询商品表

        } else {
            CacheLogger.logWarn("PaymentGooglePlay", "mBillingClient setup/connect fail, " +
                    "resultCode= " + resultCode + ", msg=" + result.getDebugMessage()
            );
            if (closed) {
                CacheLogger.logInfo("PaymentGooglePlay", "mBillingClient mIsClosed");
                return;
            }
            final BillingClient client = billingClient;
            new Handler(activity.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (billingClient != client) {
                                CacheLogger.logInfo("PaymentGooglePlay", "mBillingClient reconnect by other");
                                return;
                            }
                            CacheLogger.logInfo("PaymentGooglePlay", "mBillingClient reconnect");
                            initBillingClient();
                        }
                    },
                    1000  // 1 秒后
            );
        }
    }


    private void sendPurchaseToServer(String productId, String purchaseToken) {
        // Runs on the thread started by handlePurchase. Builds a JSON body with the token, the
        // product id and fixed "version" and "build" values, posts it, then reads error_string,
        // id, cert and update from the reply.
        if (productId == null || productId.length() == 0
                || purchaseToken == null || purchaseToken.length() == 0) {
            CacheLogger.logWarn("PaymentGooglePlay", "no productID or purchaseToken");
            finishPay("", false, "Purchase Error");
            return;
        }
        String body;
        try {
            JSONObject json = new JSONObject();

            json.put("purchase_token", purchaseToken);
            json.put("version", "3");
            json.put("product_id", productId);
            json.put("build", 141);

            body = json.toString();
        } catch (JSONException e) {
            CacheLogger.logError("PaymentGooglePlay", "JSONException, " + e);
            finishPay("", false, "Inner Error");
            return;
        }
        String resJSONStr = postJson("https://pm.payservice.example/purchase", body);
        // null means postJson has already reported the failure through finishPay, so returning
        // avoids a second report.
        if (resJSONStr == null) {
            return;
        }

        CacheLogger.logDebug("PaymentGooglePlay", "resJSONStr=" + resJSONStr);

        String errStr;
        String id;
        String cert;
        String update;
        try {
            JSONObject jsonObj = new JSONObject(resJSONStr);
            // optString returns an empty string for missing keys, so a reply without error_string
            // counts as success.
            errStr = jsonObj.optString("error_string");
            id = jsonObj.optString("id");
            cert = jsonObj.optString("cert");
            update = jsonObj.optString("update");
        } catch (org.json.JSONException e) {
            CacheLogger.logWarn("PaymentGooglePlay", "not json, resJSONStr=" + resJSONStr);
            finishPay("", false, "Response Error");
            return;
        }
        // The update check comes before the error check, so an update request takes priority even
        // when error_string is set.
        if ("true".equals(update)) {
            callOnPayComplete("", false,
                    "Please update app", "REDIR_UPDATE_APP"
            );
            return;
        }
        if (!errStr.isEmpty()) {
            CacheLogger.logDebug("PaymentGooglePlay", "resJSONStr=" + resJSONStr);
            finishPay("", false, errStr);
            return;
        }
        if (activity == null) {
            CacheLogger.logWarn("PaymentGooglePlay", "mActivity == null");
            finishPay("", false, "Inner Error");
            return;
        }

        CacheLogger.logInfo("PaymentGooglePlay", "id=" + id);
        // id and cert are saved and overdue is cleared before success is reported. apply updates
        // the in-memory preferences at once and writes to disk in the background.
        SharedPreferences sp = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("id", id);
        editor.putString("cert", cert);
        editor.putBoolean("overdue", false);
        editor.apply();

        finishPay("", true, "");
    }

    /**
     * Returns the response body with each line ended by "\r\n", or null after reporting the
     * failure itself. A non-200 reply or an IOException on the primary address retries once on the
     * backup address. A failure there ends in "Network Error" or "Net Error", because the address
     * no longer matches the primary.
     */
    private String postJson(String urlStr, String body) {
        HttpURLConnection connection = null;
        try {
            CacheLogger.logInfo("PaymentGooglePlay", "doPost");

            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");

            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);

            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes());
            out.flush();
            out.close();

            // A successful reply must be exactly 200; other 2xx codes are treated as failures too.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                CacheLogger.logWarn("PaymentGooglePlay", "code != 200"
                        + " code=" + connection.getResponseCode());

                // 主服务器失败时改用备用服务器
                if (urlStr.equals("https://pm.payservice.example/purchase")) {
                    return postJson("https://pmbk.payservice.example/purchase", body);
                }

                finishPay("", false, "Network Error");
                return null;
            }

            BufferedReader read = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = read.readLine()) != null) {
                sb.append(line).append("\r\n");
            }
            read.close();
            return sb.toString();
        } catch (MalformedURLException e) {
            CacheLogger.logError("PaymentGooglePlay", "MalformedURLException, " + e);
            finishPay("", false, "Net Error");
            return null;
        } catch (IOException e) {
            CacheLogger.logError("PaymentGooglePlay", "IOException, " + e);
            if (urlStr.equals("https://pm.payservice.example/purchase")) {
                return postJson("https://pmbk.payservice.example/purchase", body);
            }
            finishPay("", false, "Net Error");
            return null;
        } finally {
            if (connection != null) {
                // Runs on every exit. When the backup is tried, the primary connection is
                // disconnected after the backup call, which opens its own connection, has
                // returned.
                connection.disconnect();
            }
        }
    }
}
