package com.zf.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.zf3.core.ZLog;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Catches the INSTALL_REFERRER events and stores any UTM tags it finds in
 * shared preferences for later retrieval
 *
 */

public class ZInstallReceiver extends BroadcastReceiver
{
	// log tag
	static final String TAG = "ZInstallReceiver";

	// UTM keys that are kept in shared preferences
	private static final String[] UTM_KEYS = {
		"utm_source", "utm_campaign", "utm_medium", "utm_content"
	};

	/** 
	 * Checks whether a referrer field is one of the stored UTM keys.
	 * @param keyName The key name to check.
	 */
	private static boolean isUtmKey(String keyName) {
		for (String key : UTM_KEYS) {
			if (key.equals(keyName)) {
				return true;
			}
		}
		return false;
	}
	
	/** 
	 * Copy a preference setting into a map under the same key name.
	 * @param prefs The shared preferences object.
	 * @param keyName The key name that we are copying.
	 * @param params The parameter object we are copying to.
	 */
	private void copyPreference(SharedPreferences prefs, String keyName, Map<String, String> params) {
		// get the setting
		String value = prefs.getString(keyName, "");
		
		if (value != "") {
			params.put(keyName, value);
		}
	}

	/** 
	 * Splits the referrer into key/value pairs
	 * @param referrer The referrer string.
	 */
	private static HashMap<String, String> parseReferrer(String referrer) {
		HashMap<String, String> result = new HashMap<String, String>();
		int start = 0;

		// search for separator character and extract query string
		String queryString;
		{
			// Everything up to and including the first '?' is dropped. With no '?', the whole
			// string is read as the query. Example: "x?utm_source=a&utm_medium=b" gives
			// {utm_source=a, utm_medium=b}.
			int i = referrer.indexOf("?");
	
			if (i != -1) {
				start = i + 1;
			}
	
			// get the rest of the string if not already there
			queryString = referrer.substring(start);
		}

		// split up the string into name/value pairs		
		String[] fields = queryString.split("&");
		
		// go through the fields and add to hashmap
		for (String s : fields) {
			// A field with no '=' or an empty value splits into one part and is skipped. Text
			// after a second '=' is dropped. When a key repeats, the later value wins.
			String[] breakdown = s.split("=");
			
			// field broken down into two parts?
			if (breakdown.length >= 2) {
				// add the key/value combination
				result.put(breakdown[0], breakdown[1]);
			}
		} // end for

		return result;
	}

	/** 
	 * Returns a reference to shared preferences.
	 * @param context The application context.
	 */
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("CATS", Context.MODE_PRIVATE);
	}

	/** 
	 * Returns UTM fields from our shared preferences location.
	 * @param context The application context.
	 */
	public Map<String, String> getUtmParams(Context context) {
		SharedPreferences prefs = getPreferences(context);
		// TreeMap returns the keys in sorted order. Keys never stored are absent from the map
		// rather than mapped to a value.
		Map<String,String> params = new TreeMap<String,String>();

		// attempt copying
		for (String key : UTM_KEYS) {
			copyPreference(prefs, key, params);
		}

		return params;
	}

	/** 
	 * Handles incoming INSTALL_REFERRER broadcast messages.
	 * @param ctx The application context.
	 * @param intent The incoming broadcast intent.
	 */
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// attempt to get token
		Bundle extras = intent.getExtras();
		String referrer = extras != null ? extras.getString("referrer") : null;

		// ensure there is a referrer token and break it down into parameters
		if (referrer == null) {
			ZLog.warning(TAG, "onReceive, referrer string is null");
			return;
		}
		else {
			ZLog.info(TAG, "onReceive, " + referrer);
		}

		HashMap<String, String> fields = parseReferrer(referrer);

		// get preference editor for saving values
		SharedPreferences.Editor editor = getPreferences(ctx).edit();

		// process fields (load them into shared preferences)
		for (Map.Entry<String, String> entry : fields.entrySet()) {
			// Only the four UTM keys reach preferences. Other fields appear only in the referrer
			// log line above.
			if (!isUtmKey(entry.getKey())) {
				continue;
			}

			editor.putString(entry.getKey(), entry.getValue());
	
			ZLog.info(TAG, "UTM Tag: " + entry.getKey() + " -> " + entry.getValue());
		}

		// Nothing is removed, so UTM keys stored by an earlier referrer and missing from this one
		// keep their old values.
		editor.commit();
	}	
}
