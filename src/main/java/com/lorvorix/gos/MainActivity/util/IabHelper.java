/*
 * Drives the billing service through a fixed life cycle. startSetup binds and sets mSetupDone once
 * isBillingSupported answers OK; after that, each operation passes checkSetupDone and claims the
 * single async slot guarded by mAsyncLock, and every path that ends an operation releases it
 * through flagEndAsync. Inventory queries and consumes call the service on a new thread and post
 * the listener to the main looper through mHandler. A purchase instead parks its request code and
 * listener until handleActivityResult. Disposal waits while an operation holds the slot, then
 * unbinds, and from then on the setup checks throw IllegalStateException.
 */
package com.lorvorix.gos.MainActivity.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks to the Play Store's in-app billing service, API version 3, for one-time ("inapp") items.
 * Create it with a context and the app's base64 public key, call startSetup, then one async
 * operation at a time; their listeners are called on the UI thread. Every purchase is verified
 * against the public key (SHA1withRSA over the purchase JSON) and refused when it does not verify.
 * Call disposeWhenFinished when done.
 */
public class IabHelper
{
    // Billing service response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // IabHelper's own error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Sent with every service call; setup fails unless the service supports this version for inapp
     * items.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Bundle key that carries the service's numeric answer, read only through getResponseCode.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an async operation starts while another one runs. */
    public static class IabAsyncInProgressException extends Exception
    {
        public IabAsyncInProgressException(String message)
        {
            super(message);
        }
    }

    /**
     * The application context is kept rather than ctx, so the same context binds and later unbinds
     * the service, whichever activity created the helper.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Posts listener calls onto the main thread, because query and consume results are produced on
     * their own worker threads.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;

    /**
     * Assigned by onServiceConnected before mSetupDone can become true; cleared on disconnect and
     * on dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only after the service answered OK for inapp support. startSetup refuses to run when it
     * is set and after disposal, so one helper is set up at most once.
     */
    private boolean mSetupDone = false;
    private boolean mDisposed = false;

    /**
     * Guards the three async fields below; the setup and disposed flags are not under it.
     */
    private final Object mAsyncLock = new Object();
    /**
     * The single-operation slot: set by flagStartAsync and cleared by flagEndAsync.
     */
    private boolean mAsyncInProgress = false;
    /**
     * Set when disposal is asked for during an operation; flagEndAsync then runs the disposal.
     */
    private boolean mDisposeAfterAsync = false;
    /**
     * Name of the running operation, used only in the IabAsyncInProgressException message.
     */
    private String mAsyncOperation = "";

    // The purchase flow under way, finished by handleActivityResult
    private int mRequestCode;
    /**
     * Non-null only between a successful launch and its handleActivityResult, so a null value
     * means no flow is pending and stray results are ignored.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey)
    {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable)
    {
        mDebugLog = enable;
    }

    /**
     * Binds to the billing service and checks that it supports in-app items. Where no service
     * answers, the listener gets BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        checkNotDisposed();
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");

        logDebug("Starting in-app billing setup.");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after disposal is ignored, and the listener is then
                // never called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // Any non-OK answer, e.g. 3, leaves the helper not set up, so every later
                    // operation throws IllegalStateException.
                    mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                    result = new IabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support.");
                }
                catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                // Runs on the main thread, where ServiceConnection callbacks arrive, and passes
                // the service's own code on failure.
                listener.onIabSetupFinished(result);
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The service query runs first, so a device without the service gets the unavailable
        // result without a bind attempt. mServiceConn is kept only when bindService succeeds, so
        // dispose unbinds only a bound connection.
        if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                && mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE))
        {
            mServiceConn = connection;
            return;
        }
        // Reached before startSetup returns, so here the listener runs inside the caller's own
        // call.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device."));
    }

    /** Unbinds from the service now, or once the async operation that runs has finished. */
    public void disposeWhenFinished()
    {
        // The check and the deferral flag share the lock flagEndAsync uses, so either an ending
        // operation sees the flag or this call finds the slot free.
        synchronized (mAsyncLock) {
            if (mAsyncInProgress) {
                logDebug("Will dispose after async operation finishes.");
                mDisposeAfterAsync = true;
                return;
            }
        }
        logDebug("Disposing.");
        // After this, every later operation throws through checkSetupDone or checkNotDisposed.
        // Dropping mPurchaseListener below makes a late handleActivityResult return false.
        mSetupDone = false;
        mDisposed = true;
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Starts the service's purchase screen for a result; handleActivityResult, called from the
     * activity's onActivityResult, finishes the flow and calls the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException
    {
        // Setup is checked before the slot is claimed, so an IllegalStateException leaves the slot
        // free.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            // A refusal releases the slot and calls the listener at once, on the caller's thread,
            // with no purchase.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Both are stored before the screen starts, so handleActivityResult can match the
            // result whenever it arrives.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (IntentSender.SendIntentException | RemoteException e) {
            // Covers a failed intent start and a service failure while building the buy intent
            // alike; both are reported as -1004.
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Returns false when requestCode is not the running purchase flow's. Otherwise finishes that
     * flow: a verified purchase succeeds; RESULT_CANCELED or response 1 is a cancel.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns false before touching any state, so the activity can route other results
        // elsewhere.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is taken and cleared, and the slot released, before anything else. A second
        // result with the same code therefore returns false, and the listener may start a new
        // operation.
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // A null intent counts as response OK, so with RESULT_OK it falls through to the
        // missing-data branch and gives -1002.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : getResponseCode(data.getExtras());
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Branch order matters: the activity result code wins over the service's code, so
        // RESULT_CANCELED reports 1 even when the intent holds another response.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        }
        else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        }
        else if (purchaseData == null || dataSignature == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
        }
        else {
            try {
                // Parsing keeps the JSON string as received, which verify needs byte for byte.
                purchase = new Purchase(purchaseData, dataSignature);
                result = verify(purchase)
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
            }
            catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
            // The listener gets a purchase only on success; every failure passes null.
            if (result.isFailure()) purchase = null;
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Queries the owned purchases. */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
    {
        // Runs queryPurchases only, so the Inventory's SKU details stay empty.
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * With querySkuDetails, queries the details of moreItemSkus only (moreSubsSkus is not used);
     * without it, queries the owned purchases.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
    {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // One plain thread per call. The Inventory is built entirely on it and reaches the
        // listener only after finishAsync posts to the main thread.
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                final IabResult result = refreshInventory(inv, querySkuDetails, moreItemSkus);
                finishAsync(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    /** Consumes purchase, off the UI thread; the listener gets the service's answer. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException
    {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                final IabResult result = consume(purchase);
                finishAsync(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * Releases the slot on the worker thread before posting, so the listener may start a new
     * operation. If a dispose was deferred, flagEndAsync runs it first, and the listener is then
     * not posted.
     */
    private void finishAsync(Runnable callListener)
    {
        flagEndAsync();
        if (!mDisposed) mHandler.post(callListener);
    }

    private IabResult consume(Purchase purchase)
    {
        try {
            // The purchase's token identifies it to the service; the sku appears only in the
            // message.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            // The service code passes through unchanged; BillingTest sees 8 for an item the store
            // does not hold.
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
        }
        catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    private IabResult refreshInventory(Inventory inv, boolean querySkuDetails, List<String> moreItemSkus)
    {
        try {
            // Only one of the two queries runs per call; the other half of the Inventory stays
            // empty.
            return querySkuDetails ? querySkuDetails(inv, moreItemSkus) : queryPurchases(inv);
        }
        catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        }
        catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /**
     * Pages through the owned items, verifying each purchase before adding it. The first failure
     * returns at once, and purchases added before it stay in inv while failure is reported.
     */
    private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException
    {
        String continueToken = null;
        do {
            // The first page is requested with a null continuation token; later pages pass on the
            // token the service returned.
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are paired by index.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                Purchase purchase = new Purchase(purchaseDataList.get(i), signatureList.get(i));
                if (!verify(purchase)) {
                    return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                }
                inv.addPurchase(purchase);
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && !continueToken.isEmpty());
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * skus must be non-null because it is copied into the request bundle; an empty list still
     * makes one service call.
     */
    private IabResult querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException
    {
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
        int response = getResponseCode(skuDetails);
        // Success depends on the details list, not on the code. Without the list, an OK code
        // becomes -1002 and any other code is passed on; with the list, the code is not looked at.
        if (!skuDetails.containsKey("DETAILS_LIST")) {
            return new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                    "Error querying prices of items.");
        }
        // Details are added in the order the service returned them.
        for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    // True only when the purchase JSON's signature verifies against the public key.
    private boolean verify(Purchase purchase)
    {
        // The key is decoded again on every call. Any exception, from a bad key to a bad signature
        // encoding, is logged and returns false, so verification refuses rather than throws.
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The bytes come from the JSON exactly as received, encoded with the platform's
            // default charset.
            sig.update(purchase.getOriginalJson().getBytes());
            return sig.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        }
        catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    // A missing code means OK, as the service leaves it out then.
    private static int getResponseCode(Bundle b)
    {
        // A null bundle also counts as OK. The code is read as any Number, so an int and a long
        // both work.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        return o instanceof Number ? ((Number) o).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    private void checkNotDisposed()
    {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation)
    {
        checkNotDisposed();
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException
    {
        // Check and claim happen under one lock, so two threads can't both start. The loser gets
        // IabAsyncInProgressException naming the running operation.
        synchronized (mAsyncLock) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + mAsyncOperation + ") is in progress.");
            }
            mAsyncOperation = operation;
            mAsyncInProgress = true;
        }
    }

    private void flagEndAsync()
    {
        synchronized (mAsyncLock) {
            mAsyncInProgress = false;
            // The flag is read under the lock, but disposal runs outside it, because
            // disposeWhenFinished takes the same lock and must find the slot free.
            if (!mDisposeAfterAsync) return;
        }
        disposeWhenFinished();
    }

    private void logDebug(String msg)
    {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
