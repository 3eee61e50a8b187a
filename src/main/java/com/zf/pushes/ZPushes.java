/*
 * Builds and posts a system notification from a push payload Bundle when the app is not resumed,
 * and keeps the payload's custom data where native code can read it. sendNotification pulls the
 * title, message text, code, channel settings and sound flag out of the bundle through the private
 * lookup helpers, puts them as extras on the app's launch intent, and wraps that in a
 * PendingIntent keyed by the bundle's uniqueID. The static appIsRunning flag is shared state
 * driven by the lifecycle callbacks: resume sets it, pause and destroy clear it, and
 * sendNotification posts nothing while it is set.
 */
package com.zf.pushes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import resources.R;

import com.zf.LifecycleListener;
import com.zf3.core.ZLog;

public class ZPushes implements LifecycleListener {
	/**
	 * Stored and passed around as ordinals: None is 0, Local is 1, Remote is 2.
	 */
	public enum PushType {None, Local, Remote};
	private static final String TAG = "ZPushes";

	/**
	 * Static, so shared by every instance; only sendNotification reads it.
	 */
	private static boolean appIsRunning = false;

	public static final String CHANNEL_ID_KEY = "channel";
	public static final String CHANNEL_NAME_KEY = "channelName";
	private static final String DEFAULT_CHANNEL_ID = "default";
	private static final String DEFAULT_CHANNEL_NAME = "default";

	public static final String SOUNDS_KEY = "playSounds";

	/**
	 * In this class only pushCustomData is assigned, by sendNotification; the other fields keep
	 * these initial values unless set from outside.
	 */
	public static int pushType = PushType.None.ordinal(); // 0 = no push
	public static int pushId = 0;
	public static String pushTitle = "";
	public static String pushMessage = "";
	public static String pushCustomData = "";
	
	/**
	 * getCode keeps a "p" value only if it is longer than this, so a code of 5 characters or fewer
	 * becomes "".
	 */
	private final static Integer pCodeLength = 5;
	
	private static String getApplicationName(Context context) {
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch ( PackageManager.NameNotFoundException e ) {
		}
		// A failed package lookup yields the label "(unknown)".
		return (String)(ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
	}

	/**
	 * Defaults to 1, so payloads without uniqueID share notification id 1 and PendingIntent
	 * request code 1, and each one replaces the previous notification.
	 */
	private static int getUniqueId(Bundle data) {
		int uniqueID = 1;
		if (data.containsKey("uniqueID")) {
			uniqueID = Integer.parseInt(data.getString("uniqueID"));
		}
		return uniqueID;
	}

	/**
	 * The getString default covers a missing key, and the null check covers a key stored with a
	 * null value.
	 */
	private static String getChannelId(Bundle bundle) {
		String channelId;
		try {
			channelId = bundle.getString(CHANNEL_ID_KEY, DEFAULT_CHANNEL_ID);
			if (channelId == null) {
				channelId = DEFAULT_CHANNEL_ID;
			}
		} catch (Exception exc) {
			// Ignoring the exception and using the default channel ID.
			channelId = DEFAULT_CHANNEL_ID;
		}

		return channelId;
	}

	/**
	 * Resolution order is the explicit channelName entry, then a string resource whose name equals
	 * the channel id, then the id itself; for example "default" with no such resource gets the
	 * name "default".
	 */
	private static String getChannelName(Bundle bundle, Context context, String channelId) {
		String channelName;
		try {
			channelName = bundle.getString(CHANNEL_NAME_KEY);
			if (channelName == null) {
				int channelNameId = context.getResources().getIdentifier(channelId, "string", context.getPackageName());
				if (channelNameId != 0) {
					channelName = context.getResources().getString(channelNameId);
				}
			}
			if (channelName == null) {
				// Falling back to the channel ID as its name.
				channelName = channelId;
			}
		} catch (Exception exc) {
			channelName = channelId;
		}

		return channelName;
	}

	/**
	 * Sound stays on unless the key is present; Boolean.parseBoolean turns any value other than a
	 * case-insensitive "true", null included, into false.
	 */
	private static boolean shouldPlaySounds(Bundle bundle) {
		boolean playSounds = true;
		try {
			if (bundle.keySet().contains(SOUNDS_KEY)) {
				playSounds = Boolean.parseBoolean(bundle.getString(SOUNDS_KEY));
			}
		} catch (Exception exc) {
			// Ignoring the exception and switching sound playback on by default.
		}
		return playSounds;
	}

	public static int getPushType() {
		return pushType;
	}

	public static int getPushId() {
		return pushId;
	}

	public static String getPushCustomData() {
		return pushCustomData;
	}

	public static native void pushRegIdReceived(String id);
	
	public static native void remoteNotificationReceived(boolean active);

	private static Intent getLaunchIntent(Context context)
	{
		return context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
	}

	/**
	 * Keys match case-insensitively and the first match in keySet iteration order wins, so with
	 * several of payload, message and content present the choice follows that order. payload must
	 * be non-empty; message and content are accepted even when empty. Returns "" when none match.
	 */
	private static CharSequence getMessageText(Bundle bundle)
	{
		CharSequence Message = "";

		try {
			for (String key : bundle.keySet())
			{
				if( key.compareToIgnoreCase( "payload" ) == 0 )
			    {
					String value = bundle.getString(key);
					if( value != null && value.length() > 0 )
					{
						ZLog.debug(TAG, String.format("onMessage: %s = %s", key, value));
						return value;
					}
				}

				if( key.compareToIgnoreCase( "message" ) == 0 )
				{
					String value = bundle.getString(key);
					if( value != null )
						return value;
				}

				if( key.compareToIgnoreCase( "content" ) == 0 )
				{
					String value = bundle.getString(key);
					if( value != null )
						return value;
				}

			}
		} catch (NullPointerException e) {
		}

		return Message;
	}

	/**
	 * Returns the first non-empty string whose key equals keyToLookFor ignoring case, otherwise
	 * "".
	 */
	private static CharSequence lookForKey(Bundle bundle, String keyToLookFor)
	{
		CharSequence ret = "";
		try
		{
			for (String key : bundle.keySet())
			{
			    if( key.compareToIgnoreCase( keyToLookFor ) == 0 )
			    {
					String value = bundle.getString(key);
					if( value != null && value.length() > 0 )
						return value;
				}
			}
		} catch (NullPointerException e) {
		}
		return ret;
	}

	/**
	 * Unlike the other lookups this keeps scanning, so the last matching "p" key wins; a matching
	 * key with a null value raises NullPointerException, which resets the result to "".
	 */
	private static CharSequence getCode(Bundle bundle)
	{
		CharSequence code = "";
		try
		{
			for (String key : bundle.keySet())
			{
			    if( key.compareToIgnoreCase( "p" ) == 0 )
			    {
			    	if( bundle.getString(key).length() > pCodeLength )
			    		code = bundle.getString(key);
				}
			}
		} catch (NullPointerException e) {
			code = "";
		}
		return code;
	}

	public static void sendNotification(Context context, Bundle data) {
		// Nothing is posted and pushCustomData keeps its previous value while the app is resumed.
		if( appIsRunning )
			return; // no need

		NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		long when = System.currentTimeMillis();
		
		CharSequence title = lookForKey(data, "title");
		
		// Stored before the notification is built so native code can fetch it later through
		// getPushCustomData.
		pushCustomData = lookForKey(data, "customData").toString();
		
		if (title == null || title.length() == 0) {
			title = getApplicationName(context);
		}

		CharSequence text = getMessageText(data);

		Intent launchIntent = getLaunchIntent(context);
		// Extras read by the launched activity: requestCode is parsed from a string and defaults
		// to -1, pushType defaults to the Remote ordinal 2, and isPush defaults to true.
		launchIntent.putExtra("p", getCode(data));
		launchIntent.putExtra("requestCode", 
				Integer.parseInt(data.getString("requestCode", "-1")));
		launchIntent.putExtra("pushType",
				data.getInt("pushType", PushType.Remote.ordinal()));
		launchIntent.putExtra("isPush", 
				data.getBoolean("isPush", true));
		launchIntent.putExtra("title", title);
		launchIntent.putExtra("message", text);

		int uniqueID = getUniqueId(data);
		
		// FLAG_UPDATE_CURRENT makes a pending intent with the same request code take the new
		// extras instead of keeping the old ones.
		PendingIntent contentIntent = PendingIntent.getActivity(context, uniqueID,
				launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String channelID = getChannelId(data);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context.getApplicationContext(), channelID);
		
		builder.setSmallIcon(R.drawable.smallicon);
		
		builder.setLargeIcon(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.bigicon));
		
		builder.setContentIntent(contentIntent);
		builder.setTicker(text);
		builder.setContentText(text);
		builder.setContentTitle(title);
		builder.setWhen(when);
		
		// Tapping the notification removes it.
		builder.setAutoCancel(true);
		
		boolean playSounds = shouldPlaySounds(data);
		// Lights are always requested; sound is added only when playSounds holds.
		builder.setDefaults(playSounds ? Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS : Notification.DEFAULT_LIGHTS);

		// Channels exist from Android 8.0 (API 26); creating a channel whose id already exists
		// only updates its name, not its importance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = getChannelName(data, context, channelID);

			NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);

			mgr.createNotificationChannel(channel);
		}

		Notification notification = builder.build();

		// Reusing uniqueID as the notification id means an equal id replaces the shown
		// notification.
		mgr.notify(uniqueID, notification);
	}

	@Override
	public void zOnDestroy() {
		appIsRunning = false;
	}

	@Override
	public void zOnPause() {
		appIsRunning = false;
	}

	@Override
	public void zOnResume() {
		// Set on resume so pushes arriving while the game is in front produce no notification.
		appIsRunning = true;
	}

}
