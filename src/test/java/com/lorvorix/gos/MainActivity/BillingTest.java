/*
 * Drives billing end to end through GOSActivity's static calls against a store set up by
 * installStore, reading each answer Unity would receive with await on the callback name, then
 * exercises IabHelper directly. A success answer starts with "unity_success_$_" followed by the
 * currency and items joined by ";;". A failure answer is IabResult's message with its code.
 * startWithStore installs two items, launches and initializes, so later steps start from a set-up
 * helper.
 */
package com.lorvorix.gos.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;
import com.lorvorix.gos.MainActivity.util.IabBroadcastReceiver;
import com.lorvorix.gos.MainActivity.util.IabHelper;
import com.lorvorix.gos.MainActivity.util.IabResult;
import com.lorvorix.gos.MainActivity.util.Purchase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Item list, check, buy, consume, purchases updated and teardown through GOSActivity, then the helper's rules. */
public class BillingTest extends UnityTestCase
{
    /**
     * Used both to send the billing broadcast and to ask whether a receiver for it is registered.
     */
    private static final Intent PURCHASES_UPDATED = new Intent(IabBroadcastReceiver.ACTION);

    private BillingServiceStandIn startWithStore() throws Exception
    {
        BillingServiceStandIn store = installStore("a", "$1", "b", "$2");
        launch();
        GOSActivity.Init("a,b");
        // The currency comes first, then each sku with its price in request order.
        assertEquals("unity_success_$_USD;;a;;$1;;b;;$2", await("InitFinish"));
        return store;
    }

    @Test
    public void initListsTheItemsAndSetsUpOnce() throws Exception
    {
        startWithStore();
        // A second setup on the same helper would throw and give unity_no_helper.
        GOSActivity.Init("b");
        // The answer lists only b, so each Init queries just the skus it is given.
        assertEquals("unity_success_$_USD;;b;;$2", await("InitFinish"));
    }

    @Test
    public void initWithoutBillingServiceSendsTheFailure() throws Exception
    {
        launch();
        GOSActivity.Init("a");
        // The failure text is IabResult's message with response 3 appended.
        assertEquals("Billing service unavailable on device. (response: 3)", await("InitFinish"));
    }

    @Test
    public void checkSendsNothingOwnedAndRefusesUnsignedItems() throws Exception
    {
        BillingServiceStandIn store = startWithStore();
        GOSActivity.Check();
        // Nothing owned yields the success prefix with nothing after it.
        assertEquals("unity_success_$_", await("CheckFinish"));

        // The store now holds a purchase that fails verification, so Check reports -1003 instead
        // of listing it.
        store.purchase("a", "");
        GOSActivity.Check();
        assertEquals("Signature verification failed for sku a (response: -1003)", await("CheckFinish"));
    }

    @Test
    public void payHandsThePurchaseScreensAnswerToUnity() throws Exception
    {
        BillingServiceStandIn store = startWithStore();
        GOSActivity.Pay("a", "level-3");
        ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
        // This is the request code GOSActivity starts the purchase screen with; results are fed
        // back with it.
        assertEquals(43295634, screen.requestCode);
        // A canceled screen with no intent maps to the cancel answer.
        activity.onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("unity_cancel_purchase", await("PayFinish"));

        GOSActivity.Pay("a", "level-3");
        // The store's purchase intent goes through handleActivityResult, which refuses it at
        // verification.
        activity.onActivityResult(screen.requestCode, Activity.RESULT_OK, store.purchase("a", "level-3"));
        assertEquals("Signature verification failed for sku a (response: -1003)", await("PayFinish"));
    }

    @Test
    public void consumeWithoutPurchaseAndSilencedResult() throws Exception
    {
        launch();
        // With no helper set up, Consume finds no purchase. The second argument decides whether an
        // answer is sent, so the "false" call sends nothing and only two messages arrive.
        GOSActivity.Consume("a", "true");
        assertEquals("unity_no_purchase", await("ConsumeFinish"));
        GOSActivity.Consume("a", "false");
        GOSActivity.Consume("b", "true");
        assertEquals("unity_no_purchase", await("ConsumeFinish"));
        assertEquals(2, sent().size());
    }

    @Test
    public void purchasesUpdatedQueriesTheInventoryAgain() throws Exception
    {
        startWithStore().purchase("a", "");
        // The broadcast makes GOSActivity query the inventory again. The owned purchase fails
        // verification, so the test waits for the GOS log of the failed query.
        activity.sendBroadcast(PURCHASES_UPDATED);
        runUntil("no inventory query", () -> ShadowLog.getLogsForTag("GOS").stream()
                .anyMatch(log -> log.msg.startsWith("Failed to query receivedBroadcast inventory")));
    }

    @Test
    public void teardownUnregistersAndNextInitSetsUpAgain() throws Exception
    {
        startWithStore();
        // Destroying the activity unregisters the receiver and drops the helper, so calls answer
        // unity_no_helper until a new launch and Init.
        destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(PURCHASES_UPDATED));
        GOSActivity.Init("a");
        assertEquals("unity_no_helper", await("InitFinish"));
        GOSActivity.Check();
        assertEquals("unity_no_helper", await("CheckFinish"));
        GOSActivity.Pay("a", "");
        assertEquals("unity_no_helper", await("PayFinish"));

        launch();
        GOSActivity.Init("a");
        assertEquals("unity_success_$_USD;;a;;$1", await("InitFinish"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(PURCHASES_UPDATED));
    }

    @Test
    public void callsBeforeSetupOrDuringAnotherFindNoHelperOrAsyncInProgress() throws Exception
    {
        installStore("a", "$1");
        launch();
        // Before Init there is no helper.
        GOSActivity.Check();
        assertEquals("unity_no_helper", await("CheckFinish"));

        GOSActivity.Init("a");
        await("InitFinish");
        // Pay keeps the async slot claimed until a purchase result arrives, so Check meets
        // IabAsyncInProgressException and answers unity_async_in_progress.
        GOSActivity.Pay("a", "");
        GOSActivity.Check();
        assertEquals("unity_async_in_progress", await("CheckFinish"));
    }

    @Test
    public void consumingAnItemTheStoreDoesNotHoldGivesTheStoresAnswer() throws Exception
    {
        installStore("a", "$1");
        // The helper is used without GOSActivity; its key is never used here, since consume does
        // no verification.
        IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), "");
        Purchase unowned = new Purchase("{\"productId\":\"a\",\"purchaseToken\":\"t\"}", "");
        final IabResult[] result = new IabResult[1];
        // consumeAsync runs inside the setup callback, where the helper is already set up; the
        // setup result itself is not checked.
        helper.startSetup(setup -> {
            try {
                helper.consumeAsync(unowned, (purchase, consumed) -> result[0] = consumed);
            } catch (IabHelper.IabAsyncInProgressException e) {
                throw new AssertionError(e);
            }
        });
        // The consume listener is posted to the main looper, so the test waits until it has run.
        runUntil("no consume result", () -> result[0] != null);
        // The store's code 8 passes unchanged into the message.
        assertEquals("Error consuming sku a (response: 8)", result[0].getMessage());
    }
}
