package com.lorvorix.gos.MainActivity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * The README's start: plays the game's C# code against GOSActivity, with the billing stand-in
 * bound as the Play Store, and prints every message that Unity receives.
 */
public class UnityExample extends UnityTestCase
{
    @Test
    public void run() throws Exception
    {
        // Two products at USD prices, registered before launch so the bind intent already resolves
        // from the activity's start.
        BillingServiceStandIn store = installStore("gold_100", "$0.99", "gold_500", "$3.99");
        launch();

        GOSActivity.Init("gold_100,gold_500");
        // Each await drives the main looper until that callback is logged, so Check only starts
        // once Init has answered.
        await("InitFinish");
        GOSActivity.Check();
        await("CheckFinish");

        // The purchase screen answers; the stand-in signs nothing, so the app's key refuses it.
        GOSActivity.Pay("gold_100", "level-3");
        // The request GOSActivity made when it started the buy intent; its requestCode is sent
        // back so the activity can match the result.
        ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
        // purchase() both marks gold_100 owned in the store and builds the screen's answer, so a
        // later inventory read sees it.
        activity.onActivityResult(screen.requestCode, Activity.RESULT_OK, store.purchase("gold_100", "level-3"));
        GOSActivity.Consume("gold_100", "true");

        GoogleAdwordsConversion.Track("1234567890", "purchase", "0.99", false);
        GOSActivity.destoryLoadingSplash();
        // Advances the paused main looper's clock by 300 ms, so work posted with delays up to that
        // runs before the prints.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        System.out.println("GetUUID: " + GOSActivity.GetUUID());
        System.out.println("GetGAID: " + GOSActivity.GetGAID());
        System.out.println("GetCountryCode: " + GOSActivity.GetCountryCode());
        // sent() reads the whole log, so this lists every message since launch, in order.
        for (String message : sent())
        {
            System.out.println("UnitySendMessage: " + message);
        }
    }
}
