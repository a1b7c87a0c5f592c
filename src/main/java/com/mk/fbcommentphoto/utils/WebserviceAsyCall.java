/*
 * Fetches a JSON array from a URL on a background thread and hands it to a Handler on the main
 * thread. Every failure is logged and turns into a null result.
 */
package com.mk.fbcommentphoto.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;

public class WebserviceAsyCall extends AsyncTask<Void, Void, JSONArray> {

	String url;
	Context context;
	Handler handler;
	public WebserviceAsyCall(String url, Context context, Handler handler ) {
		this.url = url;
		this.context = context;
		this.handler=handler;
	}

	@Override
	protected JSONArray doInBackground(Void... params) {
		// Stays null if SpecialAppClient throws; every exception type ends here, so the task never
		// fails.
		JSONArray array = null;
		try {
			Log.i("url", "url = " + url);
			SpecialAppClient specialAppClient = new SpecialAppClient(context);
			array = specialAppClient.getJsonArrayFromJsonObj(url);

		} catch (ClientProtocolException e) {
			Log.e("error", "ClientProtocolException", e);
		} catch (IOException e) {
			Log.e("error", "IOException", e);
		} catch (JSONException e) {
			Log.e("error", "JSONException", e);
		} catch (Exception e) {
			Log.e("error", "Exception", e);
		}
		return array;
	}

	@Override
	protected void onPostExecute(JSONArray result) {
		super.onPostExecute(result);

		// A null result sends no message at all, so the handler only ever receives non-null arrays
		// in msg.obj. This runs on the main thread, and the handler's own thread handles the
		// message.
		if(result!=null)
			try {
				Message msg = new Message();
				msg.obj = result;
				handler.sendMessage(msg);
				
			} catch (Exception e) {
				
			}
		

	}

}
