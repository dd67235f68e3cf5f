package com.valvitro.martianwatchalerts;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started service that binds to SpwatchService and sends one weather line to the watch on command
 * 42. Location comes from the network provider, and listening stops after 30 seconds.
 */
public class OpenWeatherService extends Service implements LocationListener {
	
	private String provider;
	private double lat;
	private double lng;
	private String lang;
	private LocationManager locationManager;
	SpwatchService mService;
	boolean mBound = false;
	private Intent pendingIntent = null;	
	private Timer wTimer = new Timer();
	private StopLocationUpdatesTask wTask = new StopLocationUpdatesTask();	
	private static final String weatherPreferences = "WeatherForecast";
	 
	private static String owsTAG = "OpenWeatherService";
	 
	/**
	 * These static fields are shared by every instance and every task, and getJSONFromUrl reuses
	 * them between calls. It clears the text and object at each call; a failed request can leave
	 * an earlier stream in is.
	 */
	static InputStream is = null;
	static JSONObject jObj = null;
	static String json = "";
	
	@Override
	public IBinder onBind(Intent intent) {
        return null;
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        wTimer.cancel();
        // The cancelled timer no longer removes a single update still awaited.
        if (locationManager != null) locationManager.removeUpdates(this);

        // Unbind from the service
        if (mBound) {
        	this.unbindService(mConnection);
            mBound = false;
        }
    }
	
	public boolean isOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) return true;
		else return false;
	}
	
	/**
	 * Resends the last saved report when a fresh fetch gives no JSON. It does nothing if no report
	 * was ever saved or the watch service is not bound.
	 */
	private void sendOldWeatherReport() {
    	// Retrieve old weather report from shared preferences
		SharedPreferences appPref = getSharedPreferences(weatherPreferences, MODE_PRIVATE); 
		String message = appPref.getString("old_weather_report", null);
		// Check if there is an old weather report
		if (message!=null) {
			// Create the byte buffer to send to the watch
			ByteBuffer buf = ByteBuffer.allocate(message.getBytes().length);
			buf.put(message.getBytes());
			if(mBound) mService.writeToTheWatch(42, buf.array(), buf.array().length);
		}
    }
	
	/**
	 * Binding is asynchronous. The intent that triggered the bind is held in pendingIntent and
	 * handled here, once mService exists.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
    	
    	/* Called when the connection with the service is established */
        public void onServiceConnected(ComponentName className, IBinder service) {      	
            // Because we have bound to an explicit service that is running 
        	// in our own process, we can cast its IBinder to a concrete class 
        	// and directly access it.        	
            SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
            mService = binder.getService();            
            // Update the flag to indicate that it is bound now              
            mBound = true;                        
            // Process the pending intent
            if (pendingIntent != null) {
            	handleIntent(pendingIntent);
            	pendingIntent = null;
            }            
        }
        
        /* Called when the connection with the service disconnects unexpectedly */
        public void onServiceDisconnected(ComponentName className) {
        	// Update the flag to indicate it is not bound anymore
            mBound = false;
        }
    };
	
	/**
	 * Runs the fetch off the main thread. It ignores its URL argument and reads the lat and lng
	 * fields as they are at run time.
	 */
	private class WeatherTask extends AsyncTask<URL, Integer, Long> {
		
		@Override
		protected Long doInBackground(URL... urls) {	
			JSONObject json;
			
			// Retrieve the selected language
			String[] languageArray = getResources().getStringArray(R.array.language);
			SharedPreferences weatherPref = PreferenceManager.getDefaultSharedPreferences(OpenWeatherService.this);
			lang = weatherPref.getString("language", languageArray[0]);
			String langParameter;
			// The order of the checks matters. Index 7 maps to zh_cn, and index 4 or the older
			// Chinese label maps to zh_tw. Indices 5 and 6 are checked after those. Any unmatched
			// value falls back to en.
			if (lang.equalsIgnoreCase(languageArray[0])) {
				langParameter = "en";
			} else if (lang.equalsIgnoreCase(languageArray[1])) {
				langParameter = "sp";
			} else if (lang.equalsIgnoreCase(languageArray[2])) {
				langParameter = "fr";
			} else if (lang.equalsIgnoreCase(languageArray[3])) {
				langParameter = "de";
			} else if (lang.equalsIgnoreCase(languageArray[4]) || lang.equalsIgnoreCase(getResources().getString(R.string.chinese_old))) {
				langParameter = "zh_tw";
			} else if (lang.equalsIgnoreCase(languageArray[7])) {
				langParameter = "zh_cn";
			} else if (lang.equalsIgnoreCase(languageArray[5])) {
				langParameter = "ko";
			} else if (lang.equalsIgnoreCase(languageArray[6])) {
				langParameter = "ja";
			} else {
				langParameter = "en";
			}
			
			// The request asks for one day (cnt=1) and sets no units. The server therefore returns
			// kelvin, which parseJSON converts.
			String url = weatherPref.getString("weather_server", "http://api.openweathermap.org") + "/data/2.5/forecast/daily?lat="+lat+"&lon="+lng+"&cnt=1&mode=json&APPID=YOUR_OPENWEATHERMAP_API_KEY&lang="+langParameter;	    
		    json = getJSONFromUrl(url);
		    if (json!=null) {
				parseJSON(json);
			} else {
				sendOldWeatherReport();
			}
		    return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Long result) {
			
		}
	}
	
     /**
      * Returns the parsed object, or null when this request fails.
      */
     public JSONObject getJSONFromUrl(String url) {
         // Nothing from an earlier call stands in for this one's reply.
         json = "";
         jObj = null;
    	              
         // Making HTTP request
         try {
             DefaultHttpClient httpClient = new DefaultHttpClient();
             HttpPost httpPost = new HttpPost(url);

             HttpResponse httpResponse = httpClient.execute(httpPost);
             HttpEntity httpEntity = httpResponse.getEntity();
             is = httpEntity.getContent();           

         } catch (UnsupportedEncodingException e) {
             e.printStackTrace();
         } catch (ClientProtocolException e) {
             e.printStackTrace();
         } catch (IOException e) {
             e.printStackTrace();
         }
        
          try {
        	  // Create a buffered reader from the input stream in UTF-8 with a buffer size of 8
              BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
              StringBuilder sb = new StringBuilder();
              String line = null;
              while ((line = reader.readLine()) != null) {
                  sb.append(line + "\n");
              }
              is.close();
              // Create string from the string builder
              json = sb.toString();
          } catch (Exception e) {
              Log.e(owsTAG, "Error converting result " + e.toString());
          }
 
          // Parse string to retrieve the weather data
          try {
              jObj = new JSONObject(json);
          } catch (JSONException e) {
              Log.e(owsTAG, "Error parsing data " + e.toString());
          }
              
        return jObj;
         
    }    

    /**
     * Builds a string of the form "hi X°C low Y°C description", ends it with a null character,
     * saves it for resending, and writes it to the watch as command 42.
     */
    @SuppressLint("DefaultLocale") private void parseJSON(JSONObject json) {

		try {
			// Get the max and min temperature of the current day
			double tempmax = json.getJSONArray("list").getJSONObject(0).getJSONObject("temp").getDouble("max");
			double tempmin = json.getJSONArray("list").getJSONObject(0).getJSONObject("temp").getDouble("min");
			
			// Get the weather description of the current day
	        String wMain = json.getJSONArray("list").getJSONObject(0).getJSONArray("weather").getJSONObject(0).getString("description");
	    
	      //////////////  translation of weather prediction //////
			String translation = ""; //for Japanese
			
			SharedPreferences weatherPref = PreferenceManager.getDefaultSharedPreferences(OpenWeatherService.this);
			String[] languageArray = getResources().getStringArray(R.array.language);
			lang = weatherPref.getString("language", languageArray[0]);
			// The language at index 6 gets a capitalised description that is looked up in the
			// local translations. Unknown phrases stay in English.
			if(lang.equalsIgnoreCase(languageArray[6]))
			{
				wMain = wMain.toLowerCase();
				if (wMain.length()<=1) wMain = wMain.toUpperCase();
				else wMain = wMain.substring(0,1).toUpperCase()+wMain.substring(1);
				
				Float firmwareVersion = weatherPref.getFloat("firmware_version", 0.0f);
				// Firmware 1.58 or newer allows 43 description characters, and older firmware
				// allows 18. A missing version reads as 0, so the short limit applies.
				if(firmwareVersion>=1.58f)
				{
					if (wMain.length()>43) wMain = wMain.substring(0, 43);
				}
				else
				{
					if (wMain.length()>18) wMain = wMain.substring(0, 18);
				}
				
				translation = wMain;
				// The description is compared after truncation. A phrase cut at 18 characters no
				// longer matches.
				if(wMain.equalsIgnoreCase("Sky is clear"))
					translation = getResources().getString(R.string.sky_is_clear);
				else if(wMain.equalsIgnoreCase("Broken clouds"))
					translation = getResources().getString(R.string.broken_clouds);
				else if(wMain.equalsIgnoreCase("Overcast clouds"))
					translation = getResources().getString(R.string.overcast_clouds);
				else if(wMain.equalsIgnoreCase("Light rain"))
					translation = getResources().getString(R.string.light_rain);
				else if(wMain.equalsIgnoreCase("Moderate rain"))
					translation = getResources().getString(R.string.moderate_rain);
				else if(wMain.equalsIgnoreCase("Rain"))
					translation = getResources().getString(R.string.rain);
				else if(wMain.equalsIgnoreCase("Shower rain"))
					translation = getResources().getString(R.string.shower_rain);
			}
			else
			{
				Float firmwareVersion = weatherPref.getFloat("firmware_version", 0.0f);
				if(firmwareVersion>=1.58f)
				{
					if (wMain.length()>43) wMain = wMain.substring(0, 43);
				}
				else
				{
					if (wMain.length()>18) wMain = wMain.substring(0, 18);
				}
				
			} 
			
			
			
			// Retrieve the information regarding the temperature scale
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(OpenWeatherService.this);
			int tScaleInt = settings.getInt("temperature_scale_int", 0);
			String tScale = "";
			// Only a scale value of 1 selects Celsius. Any other value, including the default 0,
			// gives Fahrenheit. Example: 300 K becomes 26.85 °C, shown as 26, or 80.33 °F, shown
			// as 80.
			if (tScaleInt==1) {
				// Convert from kelvin to Celsius
				tempmax-=273.15;
				tempmin-=273.15;
				tScale = "C ";				
			} else {
				// Convert from kelvin to Fahrenheit
				tempmax = (tempmax-273.15)*1.8+32;
				tempmin = (tempmin-273.15)*1.8+32;
				tScale = "F ";
			}
			// Create the string that needs to be sent to the watch
			
			char deg = '\u00B0';
			// The (int) cast drops the fraction toward zero, so -3.7 is shown as -3.
			if(lang.equalsIgnoreCase(languageArray[6]))
				wMain = getResources().getString(R.string.temp_hi)+(int)tempmax+deg+tScale+" "+getResources().getString(R.string.temp_low)+(int)tempmin+deg+tScale+" "+translation; 
			else wMain =  getResources().getString(R.string.temp_hi)+(int)tempmax+deg+tScale+" "+getResources().getString(R.string.temp_low)+(int)tempmin+deg+tScale+" "+wMain;
	 				
			wMain+="\0"; // add terminating null character
			Log.d("OpenWeatherService", "Current weather is "+wMain);
			
			// Save the weather report, so it can be resent if needed
			SharedPreferences appPref = getSharedPreferences(weatherPreferences, MODE_PRIVATE);
			SharedPreferences.Editor edit = appPref.edit();
			edit.putString("old_weather_report", wMain);
			// The report is saved before sending, so it is kept even when the watch is not bound.
			edit.commit(); // save the message, so we can send it again in case a bluetooth connection cannot be formed.
			 // Create the byte buffer to send to the watch
			ByteBuffer buf = ByteBuffer.allocate(wMain.getBytes().length);
			buf.put(wMain.getBytes());
			if (mBound) mService.writeToTheWatch(42, buf.array(), buf.array().length);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The first start only binds and creates the location manager. The actual work runs from
	 * onServiceConnected through pendingIntent.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {		
        // Don't do anything if there is no internet connection 
        if (isOnline()) {   	
	    	// Check if the watch service is enabled
	    	SharedPreferences appPref = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
	    	// Create a boolean variable to read the preference to the sp watch service       	
	    	boolean spwatch_service_on = appPref.getBoolean("spwatch_service", false);        	
	    	if (spwatch_service_on) {        
				// Bind to SpwatchService if it has not been done yet
				if (!mBound) {
					// Create the intent to SpwatchService class
					Intent bIntent = new Intent(OpenWeatherService.this, SpwatchService.class);	    				
					// Save the pending intent
					pendingIntent = intent;	    				
					// Bind to the service 
					bindService(bIntent, mConnection, BIND_NOT_FOREGROUND);    				
					// Create a location manager to access the last known location and update location
					locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);    			
				} else {	    				
					// Check if the intent is the hourly weather updates
	    			boolean hourlyWeather = intent.getBooleanExtra("hourly_weather", false);
	    			if (hourlyWeather) {
	    				// Retrieve the information of the location string
	    				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(OpenWeatherService.this);
	    				String locationString = settings.getString("weather_location","");
	    				if (!locationString.equalsIgnoreCase("")) {
	    					// An hourly request reuses the stored coordinates when both are
	    					// non-zero and a location string is set. Otherwise it asks for a new
	    					// position first.
	    					if (lat!=0 && lng!=0) {
	    						// Start the asynchronous task of getting weather data
	    						new WeatherTask().execute();
	    					} else {
	    						handleIntent(intent);
	    					}
	    				} else {
	    					handleIntent(intent);
	    				}
					} else {
						handleIntent(intent);	    				
					}
				}
	    	}	    	
        }        
        // START_STICKY asks the system to restart the service after it is killed. In that case the
        // intent can arrive as null.
        return START_STICKY;
	}	 	 

	/**
	 * Expects locationManager to be set already, which the first onStartCommand does. A cached
	 * last location starts a fetch at once, before the fresh single update arrives.
	 */
	private void handleIntent(Intent intent) {	    	
		// Check if the watch service is enabled
    	SharedPreferences appPref = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
    	// Create a boolean variable to read the preference to the sp watch service       	
    	boolean spwatch_service_on = appPref.getBoolean("spwatch_service", false);        	
    	if (spwatch_service_on) {		
			// Always use the network provider
			provider = LocationManager.NETWORK_PROVIDER;
			Log.d(owsTAG, "Provider, "+provider+", has been selected.");
			// Get the last known location, which may be null
			Location location = locationManager.getLastKnownLocation(provider);
			// Initialize the location fields
			if (location != null) {
				onLocationChanged(location);
			}			
			locationManager.requestSingleUpdate(provider, OpenWeatherService.this, null);
			// Stop listening for location updates after 30 seconds
			wTask.cancel();
			wTask = new StopLocationUpdatesTask();
			wTimer.schedule(wTask, 30000);
    	}
	}
	
	@Override
	public void onLocationChanged(Location location) {		
		// Read the new location
		lat = location.getLatitude();
		lng = location.getLongitude();
		
		// Start the asynchronous task of getting weather data
		if (lat!=0 && lng!=0) new WeatherTask().execute();	
	}	
	
	@Override
	public void onProviderDisabled(String provider) {
		// Not implemented
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Not implemented
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Not implemented		
	}
	
	class StopLocationUpdatesTask extends TimerTask {	
		public void run() {
			locationManager.removeUpdates(OpenWeatherService.this);
		}
	}
}
