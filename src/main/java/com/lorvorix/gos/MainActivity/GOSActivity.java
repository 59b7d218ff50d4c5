package com.lorvorix.gos.MainActivity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lorvorix.gos.MainActivity.util.IabBroadcastReceiver;
import com.lorvorix.gos.MainActivity.util.IabHelper;
import com.lorvorix.gos.MainActivity.util.IabResult;
import com.lorvorix.gos.MainActivity.util.Inventory;
import com.lorvorix.gos.MainActivity.util.Purchase;
import com.lorvorix.gos.MainActivity.util.SkuDetails;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Bridges Unity and Google Play billing. The static entry points are called from Unity, and every
 * result goes back to it through UnitySendMessage, never as a return value.
 */
public class GOSActivity extends UnityPlayerActivity implements IabBroadcastReceiver.IabBroadcastListener, ActivityCompat.OnRequestPermissionsResultCallback
{
    // Info tracker
    private static final String TAG = "GOS";
    private static final boolean DEBUG_LOG = false;

    // Instance
    private static GOSActivity mInstance = null;

    // Info
    public static String GOSGAID = "";

    // Unity info
    private static final String UnityGameObjectName = "GoogleJavaGameObject";
    /**
     * Method names on the Unity object that receive init, check, pay and consume results. Renaming
     * any of them means renaming the C# method too.
     */
    private static final String UnityInitCallback = "InitFinish";
    private static final String UnityCheckCallback = "CheckFinish";
    private static final String UnityPayCallback = "PayFinish";
    private static final String UnityConsumeCallback = "ConsumeFinish";
    private static final String UnitySuccess = "unity_success";
    private static final String UnityNoHelper = "unity_no_helper";
    private static final String UnityNoInstance = "unity_no_instance";
    private static final String UnityNoPurchase = "unity_no_purchase";
    private static final String UnityWrongPurchase = "unity_wrong_purchase";
    private static final String UnityCancelPurchase = "unity_cancel_purchase";
    private static final String UnityAsyncInProgress = "unity_async_in_progress";
    /**
     * Separates the status code from its data, e.g. "unity_success_$_" followed by the payload.
     */
    private static final String DELIMITER = "_$_";

    // Native info
    private static final String UnityNativeGameObject = "NATIVE_GAME_OBJECT";
    /**
     * Native callbacks use separate delimiters so permission and OBB results can be split apart on
     * the Unity side.
     */
    private static final String UnityNativeCallbackMethod = "NativeCallback";
    private static final String UnityNativeMethodDelimiter = "$-$";
    private static final String UnityNativeParameterDelimiter = ";-;";
    private static final String UnityNativeItemDelimiter = ":-:";

    // Native callback
    private static final String UnityNativeRequestPermissionCallback = "RequestPermissionCallback";
    private static final String UnityNativeRequestObbDownloadCallback = "RequestObbDownloadCallback";

    /* Base64-encoded public key */
    private static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAm8GVeUO5m+VMLyajnHb6eUkZvoiPAfCVKs04x5T8mdO9Ik6MjZggn9Ukmlzwh0IKvyMVX6Xwhbr6tmBRqzfF/jh9rZuxzSZxwGH2cvjP6cAbC6ceSdViTH6jsZ/Pud2BuIs0Tg6C2AWbrnr/6GbxdHyxUfY2HGmNnkWd3sAAlBFxSGzmk/wUpomPP+ZSgjJH5FZIhd8bWDzGyIeJ3o1Zs4O7ctkJWl2fTPkTeJKA9kXPERiEUaAewgMakIax/0yBM0nJgIbAZTkMpoFMKygQbgochiM/Gxu7vUsWHvtCk8nSQ5juPE544x09EdrjRQekb5sgCuyh3Xy6L9AgAn/62QIDAQAB";

    /* Payment information */
    private static IabHelper mHelper = null;
    /**
     * True only after setup succeeded on the current helper. onDestroy resets it so the next Init
     * runs setup again.
     */
    private static boolean mHelperInit = false;
    /**
     * The one purchase remembered from the last Check or Pay. ConsumePurchase can only consume
     * this purchase.
     */
    private static Purchase mPurchase = null;
    /**
     * Compared as a string. Any value other than "true" silences exactly one consume result.
     */
    private static String mNeedCallback = "true";

    // Request codes for the purchase flow and the OBB download
    private static final int RC_REQUEST = 43295634;
    private static final int OBB_REQUEST = 19204835;

    // Receiver
    private static IabBroadcastReceiver mBroadcastReceiver = null;

    // Launch splash
    private static View splashView = null;
    /**
     * Never reset, so the splash can be removed only once per process.
     */
    private static boolean splashDestroyed = false;

    // Init payment
    public static void Init(final String itemSkuList)
    {
        if (mInstance == null)
        {
            UnityCallback(UnityInitCallback, UnityNoInstance);
        }
        else
        {
            // Billing helper calls are posted to the UI thread because Unity calls these methods
            // from its own thread.
            mInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mInstance.InitHelper(itemSkuList);
                }
            });
        }
    }

    public static void Check()
    {
        if (mInstance == null)
        {
            UnityCallback(UnityCheckCallback, UnityNoInstance);
        }
        else
        {
            mInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mInstance.CheckPurchase();
                }
            });
        }
    }

    public static void Pay(final String sku, final String itemPayload)
    {
        if (mInstance == null)
        {
            UnityCallback(UnityPayCallback, UnityNoInstance);
        }
        else
        {
            mInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mInstance.DoPurchase(sku, itemPayload);
                }
            });
        }
    }

    public static void Consume(final String sku, final String needCallback)
    {
        if (mInstance == null)
        {
            UnityCallback(UnityConsumeCallback, UnityNoInstance);
        }
        else
        {
            // Set before posting so that UnityCallback sees it when this consume's result arrives.
            mNeedCallback = needCallback;
            mInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mInstance.ConsumePurchase(sku);
                }
            });
        }
    }

    /**
     * Returns an empty string for a null purchase, otherwise the purchase JSON, "_$_" and the
     * signature.
     */
    private static String GetItemInfoFromPurchase(Purchase p)
    {
        String ret = "";
        if (p != null) {
            String originalJson = p.getOriginalJson();
            String signature = p.getSignature();
            ret = originalJson + DELIMITER + signature;
        }
        return ret;
    }

    // Send result to Unity
    private static void UnityCallback(String method, String info)
    {
        // If don't need call back, and method is consume
        // Set need call back to default value
        if ( (mNeedCallback.equals("true") == false) && (method.equals(UnityConsumeCallback)) )
        {
            // The skipped consume result re-enables callbacks, so only one result is ever
            // suppressed.
            mNeedCallback = "true";
        }
        else
        {
            UnityPlayer.UnitySendMessage(UnityGameObjectName, method, info);
        }
    }

    IabHelper.QueryInventoryFinishedListener mGetItemListListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            note("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                UnityCallback(UnityInitCallback, UnityNoHelper);
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                UnityCallback(UnityInitCallback, result.getMessage());
                return;
            }

            note("Query inventory was successful.");

            // Format item info for Unity: currency;;item id;;item price;;item id;;item price...
            List<SkuDetails> list = inventory.getAllSkus();
            String ret = "";
            String retInfo = "";
            String retCode = "";
            String retDelimiter = ";;";
            for (SkuDetails item : list)
            {
                String sku = item.getSku();
                String price = item.getPrice();
                String code = item.getPriceCurrencyCode();

                if (retCode.isEmpty())
                {
                    retCode = code;
                }
                else
                {
                    retInfo = retInfo + retDelimiter;
                }
                retInfo = retInfo + sku + retDelimiter + price;
            }
            ret = retCode + retDelimiter + retInfo;

            // Example: "unity_success_$_USD;;a;;$1;;b;;$2".
            UnityCallback(UnityInitCallback, UnitySuccess + DELIMITER + ret);
        }
    };

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            note("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                UnityCallback(UnityCheckCallback, UnityNoHelper);
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                UnityCallback(UnityCheckCallback, result.getMessage());
                return;
            }

            note("Query inventory was successful.");

            // If the item has been purchased before, send it to Unity
            Purchase p = inventory.getFirstPurchase();
            mPurchase = p;
            String itemInfo = GetItemInfoFromPurchase(p);

            UnityCallback(UnityCheckCallback, UnitySuccess + DELIMITER + itemInfo);
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            note("Purchase finished: " + result + ", purchase: " + purchase);

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                UnityCallback(UnityPayCallback, UnityNoHelper);
                return;
            }

            // Get user cancel purchase
            if (result.isCancel())
            {
                note("User cancel purchasing");
                UnityCallback(UnityPayCallback, UnityCancelPurchase);
                return;
            }

            // Else it's failure
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                UnityCallback(UnityPayCallback, result.getMessage());
                return;
            }

            note("Purchase successful.");

            mPurchase = purchase;
            String itemInfo = GetItemInfoFromPurchase(purchase);

            UnityCallback(UnityPayCallback, UnitySuccess + DELIMITER + itemInfo);
        }
    };

    // Callback for when a purchase is consume
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(final Purchase purchase, final IabResult result) {
            note("Consumption finished. Purchase: " + purchase + ", result: " + result);

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                UnityCallback(UnityConsumeCallback, UnityNoHelper);
                return;
            }

            if (result.isSuccess()) {
                note("Consumption successful. Provisioning.");
            }
            else {
                complain("Error while consuming: " + result);
            }
            // Cleared whether or not consumption succeeded. To retry, Unity must call Check again
            // to reload the purchase.
            mPurchase = null;

            // send consume result to Unity
            UnityCallback(UnityConsumeCallback, result.isSuccess() ? UnitySuccess : result.getMessage());

            note("End consumption flow.");
        }
    };

    /**
     * sku is a comma-separated list, e.g. "a,b" becomes [a, b]. A repeat call skips setup and only
     * queries item details.
     */
    private void InitHelper(final String sku)
    {
        List<String> skuList = Arrays.asList(sku.split(","));
        // Destroyed: onDestroy disposed of the helper, but mInstance stays set.
        if (mHelper == null)
        {
            UnityCallback(UnityInitCallback, UnityNoHelper);
            return;
        }
        if (mHelperInit == true)
        {
            // If mHelper is already init, just get item list
            GetItemList(skuList);
        }
        else
        {
            note("Starting setup.");
            // Set up the billing helper
            try
            {
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(final IabResult result) {
                        note("Setup finished.");

                        if (!result.isSuccess()) {
                            // Oh no, there was a problem.
                            complain("Problem setting up in-app billing: " + result);
                            UnityCallback(UnityInitCallback, result.getMessage());
                            return;
                        }

                        // Have we been disposed of in the meantime? If so, quit.
                        // Maybe when user try to load scene again fast after press exit.
                        if (mHelper == null) {
                            UnityCallback(UnityInitCallback, UnityNoHelper);
                            return;
                        }

                        note("Setup successful.");
                        // Set only when setup succeeded and the helper still exists.
                        mHelperInit = true;

                        // Listen for purchases that change outside the game; onDestroy unregisters it.
                        mBroadcastReceiver = new IabBroadcastReceiver(GOSActivity.this);
                        registerReceiver(mBroadcastReceiver, new IntentFilter(IabBroadcastReceiver.ACTION));

                        // Get item list
                        GetItemList(skuList);
                    }
                });
            }
            catch (IllegalStateException e)
            {
                // User quit app before mHelper can setup
                UnityCallback(UnityInitCallback, UnityNoHelper);
            }
        }
    }

    // Just get item list, not get purchase list
    private void GetItemList(List<String> skuList)
    {
        try
        {
            // Queries details only for the listed SKUs. Any failure is reported through the init
            // callback.
            mHelper.queryInventoryAsync(true, skuList, null, mGetItemListListener);
        }
        catch (IabHelper.IabAsyncInProgressException e)
        {
            complain("Error querying inventory. Another async operation in progress.");
            UnityCallback(UnityInitCallback, UnityAsyncInProgress);
        }
        catch (IllegalStateException e)
        {
            UnityCallback(UnityInitCallback, UnityNoHelper);
        }
    }

    // Check if user has any item that they have purchased but has not received
    private void CheckPurchase()
    {
        // Destroyed: onDestroy disposed of the helper, but mInstance stays set.
        if (mHelper == null)
        {
            UnityCallback(UnityCheckCallback, UnityNoHelper);
            return;
        }
        try
        {
            // Errors here go to the check callback, not the init callback.
            mHelper.queryInventoryAsync(mGotInventoryListener);
        }
        catch (IabHelper.IabAsyncInProgressException e)
        {
            complain("Error querying inventory. Another async operation in progress.");
            UnityCallback(UnityCheckCallback, UnityAsyncInProgress);
        }
        catch (IllegalStateException e)
        {
            UnityCallback(UnityCheckCallback, UnityNoHelper);
        }
    }

    // Purchase a Item. Begin purchase flow by sending off a purchase request
    private void DoPurchase(final String sku, final String itemPayload)
    {
        // Destroyed: onDestroy disposed of the helper, but mInstance stays set.
        if (mHelper == null)
        {
            UnityCallback(UnityPayCallback, UnityNoHelper);
            return;
        }
        // Begin purchase flow process
        try
        {
            mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, itemPayload);
        }
        catch (IabHelper.IabAsyncInProgressException e)
        {
            complain("Error launching purchase flow. Another async operation in progress.");
            UnityCallback(UnityPayCallback, UnityAsyncInProgress);
        }
        catch (IllegalStateException e)
        {
            UnityCallback(UnityPayCallback, UnityNoHelper);
        }
    }

    // Consume a Item.
    private void ConsumePurchase(final String sku)
    {
        // The sku must match the remembered purchase, so Check or Pay has to run before Consume.
        if (mPurchase == null)
        {
            complain("No purchase to consume.");
            UnityCallback(UnityConsumeCallback, UnityNoPurchase);
        }
        else if ( mPurchase.getSku().equals(sku) == false)
        {
            complain("Wrong purchase to consume.");
            UnityCallback(UnityConsumeCallback, UnityWrongPurchase);
        }
        else
        {
            // Can safely consume the current purchase
            try
            {
                mHelper.consumeAsync(mPurchase, mConsumeFinishedListener);
            }
            catch (IabHelper.IabAsyncInProgressException e)
            {
                complain("Error consuming. Another async operation in progress.");
                UnityCallback(UnityConsumeCallback, UnityAsyncInProgress);
            }
            catch (IllegalStateException e)
            {
                UnityCallback(UnityConsumeCallback, UnityNoHelper);
            }
        }
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    protected void onDestroy()
    {
        // The receiver is unregistered and the helper disposed here. The helper is created only in
        // onCreate.
        super.onDestroy();

        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }

        // very important:
        note("Destroying helper.");
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
            // Reset together with the helper so a later Init does not skip setup.
            mHelperInit = false;
        }
        if (mPurchase != null)
        {
            mPurchase = null;
        }
    }

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed. This might
        // happen if a pending purchase was finalized.
        note("Received broadcast notification. Querying inventory.");

        // The result is only logged and nothing is sent to Unity. An IllegalStateException after
        // disposal is ignored.
        try {
            mHelper.queryInventoryAsync(mBroadcastReceiveQuery);
        }
        catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying receivedBroadcast inventory. Another async operation in progress.");
        }
        catch (IllegalStateException e) {
            // Maybe app destroy helper when revice broad cast,
            // but we don't care about it
            return;
        }

    }

    IabHelper.QueryInventoryFinishedListener mBroadcastReceiveQuery = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            note("Query receivedBroadcast inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                // Maybe app destroy helper while query,
                // but we don't care about it
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query receivedBroadcast inventory: " + result);
                return;
            }

            note("Query receivedBroadcast inventory was successful.");
        }
    };

    // Loading splash
    protected void displayLoadingSplash() {
        // splashView is static, so only one splash is ever added. This runs from onCreate only
        // after mInstance is set.
        if (splashView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            splashView = inflater.inflate(R.layout.splash_layout, null);

            mInstance.mUnityPlayer.addView(splashView);

            ImageView myImageView = splashView.findViewById(R.id.logo);
            Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.logo);
            myImageView.startAnimation(myFadeInAnimation);
        }
    }

    // Destory loading splash
    // Static call from Unity
    public static void destoryLoadingSplash() {
        // Later calls return at once. The first call schedules the removal.
        if (mInstance == null || splashView == null || splashDestroyed == true)
        {
            return;
        }

        splashDestroyed = true;

        // Removal runs 300 ms later on the UI thread. It checks splashView again because the
        // removal runs after this call returns.
        splashView.postDelayed(new Runnable() {
            public void run () {
                mInstance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (splashView != null)
                        {
                            mInstance.mUnityPlayer.removeView(splashView);
                            splashView = null;
                        }
                    }
                });
            }
        }, 300);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must come before displayLoadingSplash, which goes through mInstance to reach the Unity
        // player.
        mInstance = this;

        // Display loading splash screen
        displayLoadingSplash();
        // Init UUID
        UUID.Init(this);
        // Init GAID
        GOSGAID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        new GAID().execute(this);

        // Init Google Adwords Conversion helper
        GoogleAdwordsConversion.Init(this);

        // Create the helper, passing it our context and the public key to verify signatures with
        note("Creating IAB helper.");
        // Created last, so any Init, Check, Pay or Consume before this point finds no helper.
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(DEBUG_LOG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        note("onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // OBB results go to Unity as a single parameter holding the result code. All other request
        // codes are offered to the billing helper, then to the base class.
        if (requestCode == OBB_REQUEST)
        {
            Vector<Vector<String>> ret = new Vector<Vector<String>>();
            ret.add(new Vector<String>());
            ret.firstElement().add(Integer.toString(resultCode));

            UnityNativeCallback(UnityNativeRequestObbDownloadCallback, ret);
        }
        else if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            // handled by the in-app billing helper
            note("onActivityResult handled by IABUtil.");
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int grantResults[])
    {
        Vector<Vector<String>> ret = new Vector<Vector<String>>();
        // Sends three parameters: the request code, the permissions and the grant results in
        // matching order. For example, 1 with CAMERA granted gives ["1"],
        // ["android.permission.CAMERA"], ["0"].
        ret.add(new Vector<String>( Arrays.asList( String.valueOf(requestCode) )) );

        Vector<String> permissionList = new Vector<String>();
        for (String permission : permissions)
        {
            permissionList.add(permission);
        }
        ret.add(permissionList);

        Vector<String> resultList = new Vector<String>();
        for (int result : grantResults)
        {
            resultList.add(String.valueOf(result));
        }
        ret.add(resultList);

        UnityNativeCallback(UnityNativeRequestPermissionCallback, ret);
    }

    // Function to get UUID
    // Static call from Unity
    public static String GetUUID()
    {
        return UUID.getUUID();
    }

    // Function to get GAID
    // Static call from Unity
    public static String GetGAID()
    {
        return GOSGAID;
    }

    // Function to get country code
    // Static call from Unity
    public static String GetCountryCode()
    {
        // Empty when the default locale has no country.
        return Locale.getDefault().getCountry();
    }

    /**
     * The message is the method name, "$-$", then the parameters joined by ";-;", each parameter its
     * items joined by ":-:". A null paramStack sends just the method name and "$-$".
     */
    public static void UnityNativeCallback(String method, Vector<Vector<String>> paramStack)
    {
        String rawData = "";

        // If paramStack == null
        if (paramStack != null)
        {
            String currentParam = "";
            for (Vector<String> param : paramStack)
            {
                currentParam = "";
                for (String item : param)
                {
                    currentParam += item + UnityNativeItemDelimiter;
                }
                if (currentParam.length() >= UnityNativeItemDelimiter.length())
                {
                    currentParam = currentParam.substring(0, currentParam.length() - UnityNativeItemDelimiter.length());
                }
                rawData += currentParam + UnityNativeParameterDelimiter;
            }
            if (rawData.length() >= UnityNativeParameterDelimiter.length())
            {
                rawData = rawData.substring(0, rawData.length() - UnityNativeParameterDelimiter.length());
            }
        }

        String info = method + UnityNativeMethodDelimiter + rawData;
        UnityPlayer.UnitySendMessage(UnityNativeGameObject, UnityNativeCallbackMethod, info);
    }

    /**
     * Always logs, unlike note, which logs only when DEBUG_LOG is true.
     */
    public void complain(String message) {
        Log.e(TAG, message);
    }

    public void note(String message) {
        if (DEBUG_LOG)
            Log.d(TAG, message);
    }
}
