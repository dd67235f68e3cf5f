/*
 * Registers an email address with a remote server: onStartCommand checks the network and, when the
 * start intent carries an address, hands it and two opt-in flags to an AsyncTask. The task builds
 * the server address from preferences and calls getJSONFromUrl off the main thread. That method
 * posts a JSON body with a Basic Authorization header, reads the reply into text and parses it.
 * The three static fields carry the stream, the text and the parsed object between those steps and
 * are shared by every instance. A parsed reply is only logged by processJSON.
 */
package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailRegistrationService extends Service {

	private static String TAG = "EmailRegistrationService";
	static InputStream is = null;
	static JSONObject jObj = null;
	static String json = "";
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public boolean isOnline() {
	    ConnectivityManager connMgr = (ConnectivityManager) 
	            getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    return (networkInfo != null && networkInfo.isConnected());
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Without an active, connected network the start is ignored, and no request is queued for
		// later.
		if (isOnline() == true) {
			try {
				// A restart under START_STICKY can deliver a null intent, whose dereference here
				// is caught below; both flags default to false when absent.
				if (intent.getStringExtra("email_address") != null) {
					new EmailTask(intent.getStringExtra("email_address"), intent.getBooleanExtra("software_updates", false), intent.getBooleanExtra("all_news", false)).execute();
				}
			}
			catch (NullPointerException npe) {
				Log.e(TAG, "Email is null = "+npe.toString());
			}
		}
		return START_STICKY;
	}
	/**
	 * Holds the request values so that doInBackground can run the blocking HTTP call off the main
	 * thread.
	 */
	private class EmailTask extends AsyncTask<URL, Integer, Long> {
		String email;
		Boolean softwareUpdates;
		Boolean allNews;
		
		public EmailTask(String email_address, Boolean software_updates, Boolean all_news) {
			email = email_address;
			softwareUpdates = software_updates;
			allNews = all_news;
		}

		protected Long doInBackground(URL... urls) {
			// The URL varargs are unused; the base address comes from the default preferences key
			// registration_server, with a fallback, and the JSON path is appended to it.
			String url = PreferenceManager.getDefaultSharedPreferences(EmailRegistrationService.this)
					.getString("registration_server", "https://webapi.example") + "/voice_command_email_accounts.json";
			JSONObject json = getJSONFromUrl(url, email, softwareUpdates, allNews);
			if (json != null)
				processJSON(json);
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Long result) {
		}

	}
	public  JSONObject getJSONFromUrl(String url, String email, Boolean software_updates, Boolean all_news) {
		// Making HTTP request
		try {
			// defaultHttpClient
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			
			
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("email_address", email);
			jsonObj.put("software_updates", software_updates);
			jsonObj.put("all_news", all_news);
			
			JSONObject jsonObjTop = new JSONObject();
			// Wrapping gives a body of the form
			// {"voice_command_email_account":{"email_address":..., "software_updates":...,
			// "all_news":...}}.
			jsonObjTop.put("voice_command_email_account", jsonObj);
			
			Log.d(TAG, jsonObjTop.toString());
			StringEntity se = new StringEntity(jsonObjTop.toString()); 
			httpPost.setEntity(se);
			httpPost.setHeader("Content-Type", "application/json");
			
			String credentials = "USERNAME:PASSWORD";
	        // NO_WRAP keeps Base64 from adding a line break, which would end up inside the header
	        // value.
	        String encoding = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);	     
		    String basicAuth = "Basic " + encoding;
			httpPost.setHeader("Authorization", basicAuth);
		
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();

		} catch (Exception e) {
			Log.e(TAG, "Error sending email registration: " + e.toString());
		}

		// Reads the reply as ISO-8859-1 line by line and appends a newline after each line, so any
		// non-empty reply ends in one.
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			Log.d(TAG, "Email response = "+sb.toString());
			json = sb.toString();

		} catch (Exception e) {
			Log.e(TAG, "Error converting result " + e.toString());
		}

		// jObj is assigned only when parsing succeeds, so on failure the method returns the value
		// it already held, which is null before any success.
		try {
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing data " + e.toString());
		}
		return jObj;
	}
	
	private void processJSON(JSONObject json) {
		try {
			Log.d(TAG, json.toString(4));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
