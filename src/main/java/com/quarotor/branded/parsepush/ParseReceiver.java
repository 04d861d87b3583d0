/*
 * Turns Parse push payloads into Android notifications, or into an in-app broadcast when a chat
 * push arrives while the chat screen is open, and handles taps on those notifications.
 * onPushReceive parses the com.parse.Data JSON and either broadcasts ACTION_RESP_MESSAGE or calls
 * generateNotification, first loading a media-url image when one is given. generateNotification
 * posts a group summary and an individual notification. Both share a PendingIntent that sends the
 * original extras back as a Parse push-open broadcast. A tap therefore reaches onPushOpen, which
 * logs Firebase events and opens MainActivity with those extras.
 */
package com.quarotor.branded.parsepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {

	/**
	 * Fixed id for the group summary, so each new summary replaces the previous one; individual
	 * pushes get random ids instead.
	 */
	public static final int NOTIFICATION_ID = 888888;
	/**
	 * Broadcast action for chat pushes received while the chat screen is active, optionally
	 * carrying the deepLinkShowName extra.
	 */
	public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";

	/**
	 * Shared by the summary and the individual builders so Android bundles them into one group.
	 */
	public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.keel710.NOTIFICATION_GROUP";

	public ParseReceiver() {
	}

	@Override
	protected void onPushOpen(Context context, Intent intent) {

		// Only taps carrying the Parse data JSON are handled; anything else returns without
		// opening the app.
		if (intent != null && intent.getExtras() != null
				&& intent.getStringExtra("com.parse.Data") != null) {
			try {
				JSONObject jsonObject = new JSONObject(intent.getStringExtra("com.parse.Data"));
				// optString yields an empty string for an absent key, so these values are not null
				// when read this way.
				String url = jsonObject.optString("url");
				String alert = jsonObject.optString("alert");
				String pushId = jsonObject.optString("pushStatusId");

				if (url != null && alert != null) {
					Bundle bundle = new Bundle();
					// Both analytics parameters go through Utility.truncate with a limit of 97,
					// that is 100 minus 3.
					bundle.putString("message", Utility.truncate(alert, 100 - 3));
					bundle.putString("url", Utility.truncate(url, 100 - 3));
					bundle.putString("source", "push_notification");

					// alert_id is added only when the payload carries a non-empty pushStatusId.
					if (pushId != null && !pushId.isEmpty()) {
						bundle.putString("alert_id", pushId);
					}
					FirebaseAnalytics.getInstance(context).logEvent("push_notification_tap", bundle);

					// firebase event for chat
					if (url.startsWith("app://chat")) {
						Bundle chatBundle = new Bundle();
						chatBundle.putString("action", "entry");
						chatBundle.putString("origin", "message push");
						FirebaseAnalytics.getInstance(context).logEvent("live_chat", chatBundle);
					}
				}
				System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");
				// Copying the incoming extras gives MainActivity the same com.parse.Data payload
				// that was tapped.
				Intent i = new Intent(context, MainActivity.class);

				if (intent.getExtras() != null) {
					i.putExtras(intent.getExtras());
				}
				// NEW_TASK is required when starting an activity from a receiver context;
				// CLEAR_TOP reuses an existing MainActivity and drops activities above it.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPushReceive(Context context, Intent intent) {
		if (intent == null || intent.getExtras() == null || intent.getStringExtra("com.parse.Data") == null) {
			return;
		}

		try {
			JSONObject jsonObject = new JSONObject(intent.getStringExtra("com.parse.Data"));

			System.out.println("PUSH RECEIVED");
			// Read before branching: this flag decides whether a chat push becomes an in-app
			// broadcast instead of a notification.
			boolean chatScreenActive = BrandedApplication.getContext().isOnChatScreen();

			String url = jsonObject.optString("url");
			if (url != null && url.startsWith("app://chat") && chatScreenActive) {

				// forward direct message push to the open chat screen
				Intent dmIntent = new Intent();
				dmIntent.setAction(ACTION_RESP_MESSAGE);
				dmIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// add deep-linked chat name (if applicable, ugly string splitting)
				String[] deepStr = url.split("app://")[1].split("/");
				if (deepStr.length > 1 && !deepStr[1].isEmpty()) {
					try {
						String deepLinkName = URLDecoder.decode(deepStr[1], "UTF-8");
						dmIntent.putExtra("deepLinkShowName", deepLinkName);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				context.sendBroadcast(dmIntent);

			} else {
				// Title and message stay null when their keys are absent. A null title later falls
				// back to the app name, while a null message means no notification is posted.
				String title = null, message = null;
				boolean useCustomSound = false, defSound = true;
	
				if (jsonObject.has("title")) {
					title = jsonObject.getString("title");
				}
	
				if (jsonObject.has("alert")) {
					message = jsonObject.getString("alert");
				}
	
	
				if (jsonObject.has("sound")) {
					useCustomSound = true;
					// Only the exact value "push-sound.wav" makes defSound false, which selects
					// the bundled raw sound; any other value means system defaults, and no sound
					// key means vibrate only.
					defSound = (!jsonObject.getString("sound").equals("push-sound.wav"));
				}
	
				if (jsonObject.has("media-url")) {
					// Images are decoded as ARGB_8888 and cached on disk, so a repeated media-url
					// is not downloaded again.
					DisplayImageOptions options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.ARGB_8888).cacheOnDisk(true).build();
					String mediaURL = jsonObject.getString("media-url");
	
					// Final copies are needed because the anonymous listener can capture only
					// effectively final locals, and title and message are reassigned above.
					final String finalMessage = message;
					final String finalTitle = title;
					final boolean finalUseCustomSound = useCustomSound;
					final boolean finalDefSound = defSound;
					// Loading is asynchronous: the notification is posted from the callback after
					// onPushReceive has returned.
					ImageLoader.getInstance().loadImage(mediaURL, options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	
							if(loadedImage != null && finalMessage != null) {
								generateNotification(context, intent, finalTitle, finalMessage, loadedImage, finalUseCustomSound, finalDefSound);
							} else if (finalMessage != null) {
								generateNotification(context, intent, finalTitle, finalMessage, null, finalUseCustomSound, finalDefSound);
							}
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// A failed image load reuses the completion path with a null bitmap,
							// so the push still appears as a text notification.
							onLoadingComplete(imageUri, view, null);
						}
					});
	
				} else if (message != null) {
					generateNotification(context, intent, title, message, null, useCustomSound, defSound);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void generateNotification(Context context, Intent intent, String title, String message, Bitmap picture, boolean useCustomSound, boolean defSound) {
		Random random = new Random();
		// Gives a request code in 999..9997. PendingIntents that differ only in extras are treated
		// as the same one, so distinct codes keep FLAG_UPDATE_CURRENT from overwriting the payload
		// of earlier notifications.
		int contentIntentRequestCode = random.nextInt(8999) + 999;

		// ParsePushBroadcastReceiver dispatches ACTION_PUSH_OPEN to onPushOpen, and setPackage
		// limits delivery of the tap broadcast to this app.
		Intent broadcastIntent = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
		// getExtras is non-null here because onPushReceive returns early without extras.
		broadcastIntent.putExtras(intent.getExtras());
		broadcastIntent.setPackage(context.getPackageName());
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, contentIntentRequestCode, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if (title == null) {
			 title = context.getResources().getString(R.string.app_name);
		}
		
		// use notification groups for multiple individual pushes
		final NotificationCompat.Builder groupBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
				.setSmallIcon(R.drawable.ic_notification)
				.setColor(context.getResources().getColor(R.color.link_color))
				.setContentTitle(title)
				.setContentText(message)
				.setGroupSummary(true)
				.setGroup(NOTIFICATION_GROUP_KEY)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
			
		// The individual notification carries the same content and tap intent as the summary, but
		// is not flagged as a summary.
		final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
				.setSmallIcon(R.drawable.ic_notification)
				.setColor(context.getResources().getColor(R.color.link_color))
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.setGroup(NOTIFICATION_GROUP_KEY);
		
		// With a picture, BigPictureStyle shows it when expanded, and bigLargeIcon(null) hides the
		// large icon in that expanded view.
		if (picture != null) {
			groupBuilder.setLargeIcon(picture);
			groupBuilder.setStyle(
					new NotificationCompat.BigPictureStyle()
							.bigPicture(picture)
							.bigLargeIcon(null));
			notificationBuilder.setLargeIcon(picture);
			notificationBuilder.setStyle(
					new NotificationCompat.BigPictureStyle()
							.bigPicture(picture)
							.bigLargeIcon(null));

		} else {
			// Without a picture, BigTextStyle lets long alert text expand fully.
			groupBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
			notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		}

		boolean isPushSoundOn = true;
		
		// Sound stays on unless the user saved PushSounds; once saved, the stored value decides.
		SharedPreferences settings = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
		if (settings.contains("PushSounds")) {
			isPushSoundOn = settings.getBoolean("PushSounds", false);
		}
		
		if (isPushSoundOn) {
			// Sound on with "push-sound.wav" plays the bundled sound. Sound on with another sound
			// value uses every default. No sound key, or sound switched off, only vibrates.
			if (useCustomSound && !defSound) {
				groupBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
				notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
			} else if (useCustomSound && defSound) {
				groupBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
				notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
			} else {
				groupBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
				notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
			}
		} else {
			groupBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
			notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
		}

		// The individual notification's id. Its random value in 1000..9998 keeps pushes from
		// replacing each other.
		int notificationId = random.nextInt(8999) + 1000;

		// The summary is posted only on API 24 and later; older versions show just the individual
		// notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			nm.notify(NOTIFICATION_ID, groupBuilder.build());
		}
		nm.notify(notificationId, notificationBuilder.build());
	}
}
