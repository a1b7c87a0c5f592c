/*
 * Fetches one URL per call with a blocking GET and returns the "nodes" array parsed from its UTF-8
 * body; the caller's thread waits until the whole body is read.
 */
package com.mk.fbcommentphoto.utils;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the backend: every answer is a JSON object whose "nodes" array holds the entries.
 */
public class SpecialAppClient {

	Context context;

	public SpecialAppClient(Context context) {
		this.context = context;
	}

	public JSONArray getJsonArrayFromJsonObj(String url)
			throws ClientProtocolException, IOException, JSONException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(new HttpGet(url));
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			// Any body that isn't a JSON object holding a "nodes" array, whatever the status code,
			// ends in a JSONException for the caller.
			return new JSONObject(body).getJSONArray("nodes");
		} finally {
			// Runs after success or any exception, shutting down the client created for this call.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
