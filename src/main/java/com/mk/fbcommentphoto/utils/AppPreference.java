/*
 * Wraps a private SharedPreferences file, named from the package name plus ".fbString", that
 * stores one JSON array text per key and a last-sync timestamp. A single editor created in the
 * constructor serves every write, and each write commits at once.
 */
package com.mk.fbcommentphoto.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class AppPreference {

	private SharedPreferences appSharedPrefs;

	private static String appString = "fbString";

	private SharedPreferences.Editor prefsEditor;

	private Context context;

	public AppPreference(Context context) {
		// Keeps the application context, so holding this object does not pin an Activity.
		this.context = context.getApplicationContext();
		appSharedPrefs = context.getSharedPreferences(getAppPrefsString(appString),
				Context.MODE_PRIVATE);
		prefsEditor = appSharedPrefs.edit();

	}

	private String getAppPrefsString(String prefsString) {
		return context.getPackageName() + "." + prefsString;
	}

	public void setJsonImages(String key, String value) {
		prefsEditor.putString(key, value);
		prefsEditor.commit();
	}

	public JSONArray getJsonImages(String key) throws JSONException {
		// Returns null when the key is absent or holds an empty string. A stored text that is not
		// a valid array throws JSONException.
		String jArrays = appSharedPrefs.getString(key, "");
		return TextUtils.isEmpty(jArrays) ? null : new JSONArray(jArrays);
	}

	public void setLastSynTime(long time) {
		prefsEditor.putLong("synchTime", time);
		prefsEditor.commit();
	}
	
	public long getLastSynTime(){
		return appSharedPrefs.getLong("synchTime", 0);
	}

}
