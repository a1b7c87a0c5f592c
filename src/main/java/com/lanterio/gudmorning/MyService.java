/*
 * Background service that, when started with network available, fetches a category list and an
 * image list from two web endpoints and stores them as JSON strings in AppPreference. The category
 * response is stored whole under one key. The image response is split into runs of consecutive
 * entries that share a tid, and each run is stored under its tid. After the image data is stored,
 * the sync time is recorded and the service stops; with no connectivity it stops at once.
 */
package com.lanterio.gudmorning;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.mk.fbcommentphoto.utils.AppPreference;
import com.mk.fbcommentphoto.utils.CommonMethods;
import com.mk.fbcommentphoto.utils.WebserviceAsyCall;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends Service {
	private static final String TAG = "MyService";
	/**
	 * Created in onStart before either request starts, so both handlers can use it.
	 */
	AppPreference appPreference;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("SpecailAppSevices", "SpecailAppSevices onCreate");

	}

	@SuppressLint("HandlerLeak")
	Handler categoryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				JSONArray jArray = (JSONArray) msg.obj;
				appPreference.setJsonImages("GET_CATEGORY", jArray.toString());
			} catch (Exception e) {

			}

		}
	};
	@SuppressLint("HandlerLeak")
	Handler imagesHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONArray jArray = (JSONArray) msg.obj;
			try {
				if (jArray != null) {
					ArrayList<JSONObject> jsoObjects = null;
					int tidTemp = 0;
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObj = jArray.getJSONObject(i).getJSONObject(getString(R.string.SUB_NODE));
						// A tid that is not numeric throws NumberFormatException, which the final
						// catch swallows, so the sync time is not recorded and the service does
						// not stop.
						int tid = Integer.valueOf(jObj.getString("tid").trim());
						if (tid == 0) {
							Log.i("continue", "continue   " + tid);
						} else {
							Log.i("tid", "tid   " + tid);
							if (tid == tidTemp && jsoObjects != null) {
								jsoObjects.add(jObj);
							} else {
								if (jsoObjects == null) {
									jsoObjects = new ArrayList<JSONObject>();
									tidTemp = tid;
								} else {
									Log.i("SpecailAppSevices","SpecailAppSevices   " + tidTemp);
									appPreference.setJsonImages(tidTemp + "",new JSONArray(jsoObjects).toString());
									tidTemp = tid;
									jsoObjects = new ArrayList<JSONObject>();
								}
								jsoObjects.add(jObj);
							}
						}
						// The final group has no following tid to trigger a write, so it is
						// written at the last index, even when that entry has tid 0.
						if (i == jArray.length() - 1 && jsoObjects != null) {
							Log.i("SpecailAppSevices","SpecailAppSevices   " + tidTemp);
							appPreference.setJsonImages(tidTemp + "",new JSONArray(jsoObjects).toString());
						}
					}
				}
				// Also runs when jArray is null, so an empty response still counts as a sync.
				appPreference.setLastSynTime(CommonMethods.getEpochMilliSeconds());
				stopSelf();
			} catch (JSONException e) {
				Log.e("JSONException", "JSONException = " + e.getMessage(), e);
			} catch (Exception e) {

			}

		}
	};

	// =============call sync webservice im myService ==============//

	@Override
	public void onStart(Intent intent, int startId) {
		try {
			if (!CommonMethods.checkInternets(getBaseContext())) {
				stopSelf();
			} else {
				// Created only on the connected path, just before the two requests that rely on
				// it.
				appPreference = new AppPreference(getBaseContext());
				// Each request gets its own handler, so the category result and the image result
				// are stored independently.
				new WebserviceAsyCall(getString(R.string.DOMAIN) + getString(R.string.TEXONOMY), getBaseContext(),
						categoryHandler).execute();
				new WebserviceAsyCall(getString(R.string.DOMAIN) + getString(R.string.GET_IMAGES), getBaseContext(),
						imagesHandler).execute();
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
	}

}
