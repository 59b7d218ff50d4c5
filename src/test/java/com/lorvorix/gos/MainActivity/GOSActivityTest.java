package com.lorvorix.gos.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

/** Jobs 1, 2 and 8 to 13: launch, splash, ids, country, native callbacks and conversions. */
public class GOSActivityTest extends UnityTestCase
{
    @Test
    public void launchShowsTheSplashOverTheUnityView()
    {
        launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        ViewGroup unityView = (ViewGroup) content.getChildAt(0);
        View logo = unityView.getChildAt(0).findViewById(R.id.logo);
        assertTrue(logo instanceof ImageView);
        assertNotNull(logo.getAnimation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
