/*
 * Gives each Robolectric test a fresh GOSActivity with Unity replaced by a logging player.
 * newProcess clears the activity's static splash state before each test, launch drives the
 * activity through Robolectric's full startup, and destroy ends whatever was launched.
 * installStore must run before anything binds, because it registers both the intent resolution and
 * the binder returned. await and runUntil poll the main looper against the ShadowLog lines that
 * UnitySendMessage writes, and seen remembers per method how many messages were already consumed.
 */
package com.lorvorix.gos.MainActivity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Unity's part: starts GOSActivity as Android does, binds the billing stand-in as the Play
 * Store's service, and reads what UnitySendMessage received.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityTestCase
{
    protected ActivityController<GOSActivity> controller;
    protected GOSActivity activity;
    /**
     * Per method, how many messages await has already returned; a second await("CheckFinish")
     * therefore waits for the second one instead of returning the first again.
     */
    private final Map<String, Integer> seen = new HashMap<String, Integer>();

    // GOSActivity keeps the splash in statics for the life of the process; each test is a new one.
    @Before
    public void newProcess() throws Exception
    {
        for (String name : new String[] {"splashView", "splashDestroyed"})
        {
            Field field = GOSActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            // Booleans get false because Field.set with null on a primitive field throws; the
            // other field gets null. The null target works since both fields are static.
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }

    @After
    public void destroy()
    {
        if (controller != null)
        {
            // Lifecycle order from resumed down to destroyed; skipped when the test never
            // launched.
            controller.pause().stop().destroy();
        }
    }

    protected GOSActivity launch()
    {
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully on
        // screen when this returns.
        controller = Robolectric.buildActivity(GOSActivity.class).setup();
        return activity = controller.get();
    }

    /** Binds the stand-in as Android binds the Play Store's billing service, listing each sku, price pair in USD. */
    protected static BillingServiceStandIn installStore(String... skuPrices) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        BillingServiceStandIn store = new BillingServiceStandIn(app);
        // Arguments come in sku, price pairs; an odd count makes the last index read past the end
        // and throw.
        for (int i = 0; i < skuPrices.length; i += 2)
        {
            store.addProduct(skuPrices[i], skuPrices[i + 1], "USD");
        }
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        // Two registrations are needed: this one lets the package manager resolve the bind intent,
        // the next makes bindService connect it to store in-process, so Stub.asInterface yields
        // the store object itself.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
        return store;
    }

    /** Every message Unity received, in order, as "gameObject method message". */
    protected static List<String> sent()
    {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
        {
            // msg is the "gameObject method message" text the stub player logged.
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the UI thread until Unity receives the next message for method, and returns its text. */
    protected String await(final String method) throws InterruptedException
    {
        // Example: after one await("InitFinish"), seen holds 1, so the next call wants the 2nd
        // InitFinish.
        final int wanted = seen.containsKey(method) ? seen.get(method) + 1 : 1;
        final List<String> found = new ArrayList<String>();
        runUntil("Unity received no further " + method, () -> {
            // Rebuilt on every poll because sent() always returns the full log from the start.
            found.clear();
            for (String message : sent())
            {
                // Limit 3 keeps any spaces inside the message, and an empty message still gives
                // parts[2] as "". parts[1] is the method only while the game object name holds no
                // space.
                String[] parts = message.split(" ", 3);
                if (parts[1].equals(method))
                {
                    found.add(parts[2]);
                }
            }
            return found.size() >= wanted;
        });
        seen.put(method, wanted);
        // The wanted-th occurrence, counted from 1.
        return found.get(wanted - 1);
    }

    /** Runs the UI thread, while background work goes on, until done holds. */
    protected static void runUntil(String failure, BooleanSupplier done) throws InterruptedException
    {
        // Polls every 10 ms for up to 10 s of wall-clock time; each idle() runs everything queued
        // on the main looper, including results that background threads posted.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10))
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
            {
                return;
            }
        }
        // Lists all messages received so far, to show what arrived instead.
        fail(failure + ": " + sent());
    }
}
