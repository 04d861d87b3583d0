/*
 * Boots the app under Robolectric from its manifest and checks the setup in onCreate and the
 * launcher activity.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarotor.branded.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starting the app: Android creates BrandedApplication from the manifest and launches MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationFromManifestStartsMainActivity() {
        BrandedApplication application = (BrandedApplication) RuntimeEnvironment.getApplication();
        // Getting the same object shows onCreate ran and stored the instance.
        assertSame(application, BrandedApplication.getContext());
        NotificationManager nm = application.getSystemService(NotificationManager.class);
        // Holds on SDK 26 or later, where onCreate creates the channel.
        assertNotNull(nm.getNotificationChannel("branded_notification_channel"));
        assertTrue(ImageLoader.getInstance().isInited());

        // Resolved from the manifest's launcher entry, so this fails if MainActivity is no longer
        // the launcher.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, so a crash in any of them fails here.
        assertTrue(Robolectric.buildActivity(MainActivity.class, launch).setup().get().isResumed());
    }
}
