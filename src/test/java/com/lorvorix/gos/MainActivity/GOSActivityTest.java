/*
 * Checks GOSActivity's launch behaviour and its static helpers under Robolectric: the splash over
 * Unity's player, the stored UUID, the advertising id fallback, the country code, and how native
 * callbacks and conversions reach Unity or the log. Each test starts the activity with launch and,
 * where timing matters, moves the main looper's clock by hand.
 */
package com.lorvorix.gos.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Launch, splash, ids, country, native callbacks and conversions. */
public class GOSActivityTest extends UnityTestCase
{
    /** The activity's content view: Unity's player. */
    private ViewGroup unityView()
    {
        // The content frame's first child is the player, and the splash is in turn the player's
        // first child.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launchShowsTheSplashOverTheUnityView()
    {
        launch();
        ViewGroup unityView = unityView();
        assertTrue(unityView instanceof UnityPlayer);
        View logo = unityView.getChildAt(0).findViewById(R.id.logo);
        assertTrue(logo instanceof ImageView);
        // The logo must already have an animation attached at launch.
        assertNotNull(logo.getAnimation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void splashLeaves300msAfterTheFirstCallOnly()
    {
        launch();
        ViewGroup unityView = unityView();
        GOSActivity.destoryLoadingSplash();
        // The splash leaves after exactly 300 ms: at 299 ms it is still there, and one more
        // millisecond removes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertEquals(1, unityView.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(0, unityView.getChildCount());

        // Once per process: a later activity's splash stays.
        destroy();
        launch();
        unityView = unityView();
        // After a new launch the same call schedules nothing, so the splash is still there after
        // the full delay.
        GOSActivity.destoryLoadingSplash();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, unityView.getChildCount());
    }

    @Test
    public void uuidIsStoredAndKept()
    {
        launch();
        String uuid = GOSActivity.GetUUID();
        // The UUID is 32 lowercase hex characters, stored under GOS_UUID in system settings and
        // returned again on the next call.
        assertTrue(uuid.matches("[0-9a-f]{32}"));
        assertEquals(uuid, Settings.System.getString(activity.getContentResolver(), "GOS_UUID"));
        assertEquals(uuid, GOSActivity.GetUUID());
    }

    /** Settings.System as a platform that refuses the app's own key. */
    @Implements(Settings.System.class)
    public static class RefusingSystemSettings
    {
        /**
         * Reads report nothing stored and writes throw, so GetUUID has to cope with a store that
         * fails.
         */
        @Implementation
        protected static String getString(ContentResolver resolver, String name)
        {
            return null;
        }

        @Implementation
        protected static boolean putString(ContentResolver resolver, String name, String value)
        {
            throw new IllegalArgumentException("You cannot keep your settings in the system settings.");
        }
    }

    @Test
    @Config(shadows = RefusingSystemSettings.class)
    public void uuidStaysTheSameWhenItCannotBeStored()
    {
        launch();
        // Without storage the value is still kept in memory, so two calls in a row agree.
        assertEquals(GOSActivity.GetUUID(), GOSActivity.GetUUID());
    }

    @Test
    public void gaidKeepsAndroidIdWithoutPlayServices() throws Exception
    {
        // Seeds ANDROID_ID, which GOSActivity sets as the starting GOSGAID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e");
        launch();
        // The GAID task has finished once a task queued after it runs.
        CountDownLatch gaidDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(gaidDone::countDown);
        assertTrue(gaidDone.await(10, TimeUnit.SECONDS));
        // onPostExecute is posted to the main looper, so it runs only when the looper idles.
        // Without Play services the lookup fails and the seeded id stays.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5a1e", GOSActivity.GetGAID());
    }

    @Test
    public void countryFollowsTheDefaultLocale()
    {
        // The default locale is process-wide, so it is restored in finally for later tests.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPAN);
            assertEquals("JP", GOSActivity.GetCountryCode());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void permissionResultJoinsItemsAndParameters() throws Exception
    {
        // The callback name leads and is followed by "$-$". The request code and the two lists are
        // separated by ";-;", and the names and grant results inside each list are joined with
        // ":-:".
        launch().onRequestPermissionsResult(1, new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, new int[] {0, -1});
        assertEquals("RequestPermissionCallback$-$1;-;android.permission.CAMERA:-:android.permission.RECORD_AUDIO;-;0:-:-1",
                await("NativeCallback"));
    }

    @Test
    public void obbDownloadResultSendsItsCode() throws Exception
    {
        // A result for this request code reaches Unity with its result code, here 2, and needs no
        // intent.
        launch().onActivityResult(19204835, 2, null);
        assertEquals("RequestObbDownloadCallback$-$2", await("NativeCallback"));
    }

    @Test
    public void conversionIsReportedWithTheStoredContext()
    {
        launch();
        // The logged line shows the stored context's package name, then the arguments in order.
        GoogleAdwordsConversion.Track("123", "signup", "1.5", true);
        assertEquals("com.lorvorix.gos.MainActivity 123 signup 1.5 true",
                ShadowLog.getLogsForTag(AdWordsConversionReporter.TAG).get(0).msg);
    }
}
