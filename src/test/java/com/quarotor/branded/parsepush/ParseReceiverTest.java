/*
 * Checks push handling end to end. Each test sends the broadcast the Parse push service would,
 * idles the main looper so the receiver runs, and then reads posted notifications, the app's own
 * broadcasts and started activities from Robolectric shadows. Each push is expected to show a
 * group summary under ParseReceiver.NOTIFICATION_ID plus one individual notification, which push()
 * returns. Analytics are checked through the log lines Robolectric keeps under the
 * FirebaseAnalytics tag.
 */
package com.quarotor.branded.parsepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Pushes arrive as Parse's push service delivers them: a broadcast with the JSON in com.parse.Data. */
@RunWith(RobolectricTestRunner.class)
public class ParseReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    private void broadcast(String action, String json) {
        // setPackage lets the broadcast reach the app's manifest receivers, which don't get
        // implicit broadcasts from Android 8.
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        // Null json sends no com.parse.Data extra at all, like a push without a payload.
        if (json != null) {
            intent.putExtra("com.parse.Data", json);
        }
        app.sendBroadcast(intent);
        // The receiver runs on the main looper, so nothing is posted until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The individual notification of a new push, or null when it showed none. */
    private Notification push(String json) {
        // Clearing first means the loop below finds only this push's notifications.
        nm.cancelAll();
        broadcast("com.parse.push.intent.RECEIVE", json);
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            // Skips the summary by comparing identity with the notification posted under its id.
            if (notification != shadowOf(nm).getNotification(ParseReceiver.NOTIFICATION_ID)) {
                return notification;
            }
        }
        return null;
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into "null", so the equality checks fail with a
        // readable value instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void pushShowsSummaryAndIndividualNotification() {
        push("{\"title\":\"News\",\"alert\":\"Storm warning\"}");

        // The summary and the individual notification must carry the same title and text.
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            assertEquals("News", text(notification, Notification.EXTRA_TITLE));
            assertEquals("Storm warning", text(notification, Notification.EXTRA_TEXT));
            assertEquals("Storm warning", text(notification, Notification.EXTRA_BIG_TEXT));
        }
        assertTrue(shadowOf(nm).getNotification(ParseReceiver.NOTIFICATION_ID).isGroupSummary());
    }

    @Test
    public void defaultTitleAndPushesThatShowNothing() {
        // A push with no title falls back to the app name; a push without an alert or without data
        // shows nothing.
        assertEquals(app.getString(R.string.app_name), text(push("{\"alert\":\"a\"}"), Notification.EXTRA_TITLE));
        assertNull(push("{\"title\":\"no alert\"}"));
        assertNull(push(null));
    }

    @Test
    public void soundFollowsSoundKeyAndSetting() {
        // From Android 8 the channel chooses the sound and NotificationCompat drops the push's own,
        // so the choice shows on an Android 7.1 device.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field that later tests also see, so the finally block restores it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            Notification silent = push("{\"alert\":\"a\"}");
            // Without a sound key only vibration is on and no sound is set.
            assertEquals(Notification.DEFAULT_VIBRATE, silent.defaults);
            assertNull(silent.sound);
            // push-sound.wav is expected as the URI of the app's push_sound raw resource; any
            // other sound name, such as bell.caf, gets DEFAULT_ALL.
            assertEquals(Uri.parse("android.resource://com.quarotor.branded/" + R.raw.push_sound),
                    push("{\"alert\":\"a\",\"sound\":\"push-sound.wav\"}").sound);
            assertEquals(Notification.DEFAULT_ALL, push("{\"alert\":\"a\",\"sound\":\"bell.caf\"}").defaults);

            // commit writes the setting synchronously, so the next push already sees PushSounds
            // false and stays silent even with push-sound.wav.
            app.getSharedPreferences("com.quarotor.branded", 0).edit().putBoolean("PushSounds", false).commit();
            Notification muted = push("{\"alert\":\"a\",\"sound\":\"push-sound.wav\"}");
            assertEquals(Notification.DEFAULT_VIBRATE, muted.defaults);
            assertNull(muted.sound);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** Pushes with a media-url; the loader posts the notification later, from its own thread. */
    private void pushWithImage(String alert, File image) throws Exception {
        // The loader finishes off the main thread, so this polls up to 100 times at 50 ms, about 5
        // seconds, idling the main looper each round until the second notification appears.
        push("{\"alert\":\"" + alert + "\",\"media-url\":\"" + Uri.fromFile(image) + "\"}");
        for (int i = 0; i < 100 && shadowOf(nm).getAllNotifications().size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void mediaUrlShowsThePictureOrTheTextAlone() throws Exception {
        File image = File.createTempFile("push", ".png");
        image.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 40 by 20 PNG; the picture must keep the width 40.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pushWithImage("Look", image);
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
            assertEquals(40, picture.getWidth());
            assertNotNull(notification.getLargeIcon());
        }

        // A path that doesn't exist must still give both notifications, with the text alone and no
        // picture.
        pushWithImage("Missing", new File(image.getPath() + ".missing"));
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            assertEquals("Missing", text(notification, Notification.EXTRA_TEXT));
            assertNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        }
    }

    @Test
    public void chatPushGoesToTheOpenChatScreen() {
        // On the chat screen a chat push is expected to post nothing and instead broadcast
        // ACTION_RESP_MESSAGE with the show name from the url, with %20 decoded to a space.
        BrandedApplication.getContext().setOnChatScreen(true);
        assertNull(push("{\"alert\":\"hi\",\"url\":\"app://chat/Late%20Show\"}"));

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the receiver's; earlier ones include the test's own push.
        Intent message = broadcasts.get(broadcasts.size() - 1);
        assertEquals(ParseReceiver.ACTION_RESP_MESSAGE, message.getAction());
        assertEquals("Late Show", message.getStringExtra("deepLinkShowName"));

        BrandedApplication.getContext().setOnChatScreen(false);
        // With the flag cleared, the same push is notified normally.
        assertNotNull(push("{\"alert\":\"hi\",\"url\":\"app://chat/Late%20Show\"}"));
    }

    @Test
    public void tapLogsAndOpensMainActivity() throws Exception {
        String json = "{\"alert\":\"Storm warning\"}";
        // Sending the content intent acts as a tap, which must open MainActivity with the original
        // JSON and log push_notification_tap with an empty url.
        push(json).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(json, opened.getStringExtra("com.parse.Data"));
        assertEquals(List.of("push_notification_tap message=Storm warning source=push_notification url="), events());
    }

    @Test
    public void tapOfChatPushLogsCutTextAlertIdAndLiveChat() {
        String alert = "x".repeat(150);
        broadcast("com.parse.push.intent.OPEN", "{\"alert\":\"" + alert + "\",\"url\":\"app://chat\",\"pushStatusId\":\"7\"}");

        assertEquals(List.of("push_notification_tap alert_id=7 message=" + "x".repeat(97) + "..."
                        + " source=push_notification url=app://chat",
                "live_chat action=entry origin=message push"), events());
    }

    private static List<String> events() {
        List<String> events = new ArrayList<>();
        // Events are compared in logging order, each as its name followed by its parameters.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }
}
