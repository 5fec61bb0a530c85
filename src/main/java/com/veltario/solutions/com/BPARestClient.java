package com.veltario.solutions.com;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.veltario.solutions.utils.ApplicationHelper;
import com.veltario.solutions.utils.BPAPrefsManager;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Client of the configuration import/export web service. The base address comes from the
 * preferences (getConfigServiceUrl) and the callers append the query string.
 */
public class BPARestClient {

	private static final String TAG = BPARestClient.class.getSimpleName();

	private static AsyncHttpClient client = new AsyncHttpClient();

	private static String getBaseUrl() {
		return BPAPrefsManager.getInstance(ApplicationHelper.getInstance()).getConfigServiceUrl();
	}

	/**
	 * Asynchronous GET of base address + params.
	 */
	public static void get(String params, AsyncHttpResponseHandler responseHandler) {
		client.get(getBaseUrl() + params, responseHandler);
	}

	/**
	 * Asynchronous GET of an absolute URL.
	 */
	public static void getFromUrl(String url, AsyncHttpResponseHandler responseHandler) {
		client.get(url, responseHandler);
	}

	/**
	 * Synchronous multipart POST of the file to base address + params; must not run on the main
	 * thread.
	 * 
	 * @return the JSON answer, null when the request fails or the answer is not a JSON object
	 */
	public static JSONObject post(String params, File file) {

		final JSONObject[] result = new JSONObject[1];

		RequestParams requestParams = new RequestParams();
		try {
			requestParams.put("file", file);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "post : " + e.getMessage());
			return null;
		}

		new SyncHttpClient().post(getBaseUrl() + params, requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					result[0] = new JSONObject(new String(responseBody));
				} catch (JSONException e) {
					Log.e(TAG, "post : bad answer " + e.getMessage());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.e(TAG, "post : failed " + statusCode + " " + error);
			}
		});

		return result[0];
	}
}
