/*
 * Wraps a Google Play BillingClient in one shared instance. init(Activity) must run before any
 * other method, because it creates the client, the ready flag and the sku map. Every operation
 * hands whenReady an Observer on ready, and each observer acts only when ready holds true, then
 * removes itself, so work asked for before the connection is up stays in the observer list.
 * Purchase results arrive in onPurchasesUpdated and go to the single stored listener, while
 * isPurchased reports to its own callback; both paths write the shared purchased flag.
 */
package utils;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BillingUtil implements PurchasesUpdatedListener {
    private BillingClient billingClient;
    private HashMap<String, List<String>> skuMap;

    /**
     * Connection state the observers wait on: false while connecting, true once setup succeeds.
     */
    private ObservableValue<Boolean> ready;

    public interface PurchaseCallback {
        void onResult(boolean purchased);
    }

    private boolean purchased;
    private PurchaseCallback listener;

    private Activity activity;

    private static BillingUtil instance;

    public static BillingUtil getInstance() {
        if (instance == null) {
            synchronized (BillingUtil.class) {
                instance = new BillingUtil();
            }
        }
        return instance;
    }

    /**
     * Registers callback first, then sets ready: true at once when the client is connected,
     * otherwise false and a new connection attempt. Response code 0 is BillingResponseCode.OK. On
     * any other code or a disconnect ready stays false, and queued observers wait until a later
     * whenReady call connects.
     */
    private void whenReady(Observer callback) {
        if (callback != null) {
            ready.addObserver(callback);
        }

        if (billingClient.isReady()) {
            ready.setValue(true);
        } else {
            ready.setValue(false);
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        Log.i("BillingUtil", "onBillingSetupFinished() response: " + billingResult.getResponseCode());
                        ready.setValue(true);
                    } else {
                        Log.w("BillingUtil", "onBillingSetupFinished() error code: " + billingResult.getResponseCode());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.w("BillingUtil", "onBillingServiceDisconnected()");
                }
            });
        }
    }


    public void init(Activity act) {
        ready = new ObservableValue<>();
        purchased = false;

        activity = act;
        skuMap = new HashMap<>();

        BillingClient.Builder builder = BillingClient.newBuilder(act);
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();

        whenReady(null);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only an OK result with a non-empty list can set purchased, and nothing here sets it back
        // to false, so it stays true until isPurchased resets it. The listener hears every update,
        // including cancelled or failed ones, with the current flag.
        if (billingResult.getResponseCode() == 0 && purchases.size() > 0) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchased = true;
                    break;
                }
            }
        }

        if (listener != null) {
            listener.onResult(purchased);
        }
    }

    public void launchPurchase(final SkuDetails params) {
        whenReady(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (ready.getValue()) {
                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                    builder.setSkuDetails(params);
                    BillingFlowParams flowParams = builder.build();
                    billingClient.launchBillingFlow(activity, flowParams);
                    o.deleteObserver(this);
                }
            }
        });
    }

    /**
     * Looks up the first sku of the list and starts the purchase flow for it. The outcome reaches
     * callback through onPurchasesUpdated.
     */
    public void launchPurchase(String skuType, List<String> skus, PurchaseCallback callback) {
        setListener(callback);
        // Only the first returned SkuDetails is bought; if the query returns none, no flow starts
        // and callback is never called.
        querySkuDetails(skuType, skus, (billingResult, skuDetailsList) -> {
            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                launchPurchase(skuDetailsList.get(0));
            }
        });
    }

    /**
     * The type string is passed on as the argument of queryPurchases, so the answer covers any
     * purchase of that type, not one product.
     */
    public void checkSubscription(String skuType, PurchaseCallback callback) {
        isPurchased(skuType, callback);
    }

    /**
     * Acknowledges a new purchase; isPurchased counts only acknowledged ones.
     */
    public void handlePurchase(Purchase purchase) {
        // Pending and already acknowledged purchases are skipped, and the acknowledgement result
        // is only logged.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(params, billingResult -> Log.i("BillingUtil", "acknowledgePurchase() response: " + billingResult.getResponseCode()));
        }
    }

    public void querySkuDetails(final String skuType, final List<String> skus, final SkuDetailsResponseListener callback) {
        // Keeps the first list given per type; later lists for the same type do not replace it,
        // and the query below uses the skus passed in, not the stored ones.
        if (!skuMap.containsKey(skuType)) {
            skuMap.put(skuType, skus);
        }

        whenReady(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (ready.getValue()) {
                    o.deleteObserver(this);

                    SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                    builder.setSkusList(skus);
                    builder.setType(skuType);

                    SkuDetailsParams skuDetailsParams = builder.build();
                    billingClient.querySkuDetailsAsync(skuDetailsParams, callback);
                }
            }
        });
    }

    public void isPurchased(final String sku, final PurchaseCallback callback) {
        whenReady(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (ready.getValue()) {
                    o.deleteObserver(this);

                    // Reset before the query, so the result depends only on the purchases found
                    // here. The loop stops at the first one that is both acknowledged and
                    // PURCHASED, and an empty or null list gives false.
                    purchased = false;
                    Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases(sku);
                    if (purchaseResult != null) {
                        List<Purchase> purchases = purchaseResult.getPurchasesList();
                        if (purchases != null && purchases.size() > 0) {
                            for (Purchase purchase : purchases) {
                                purchased = purchase.isAcknowledged()
                                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                                if (purchased) {
                                    break;
                                }
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onResult(purchased);
                    }
                }
            }
        });
    }

    /**
     * Holds one listener only; each launchPurchase with a callback replaces the previous one.
     */
    public void setListener(PurchaseCallback listener) {
        this.listener = listener;
    }

}
