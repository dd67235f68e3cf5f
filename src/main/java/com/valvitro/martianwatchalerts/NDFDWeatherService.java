/*
 * Fetches a high and low temperature forecast for the last known location and sends it to the
 * watch through a bound SpwatchService. onStartCommand requires a connected network, a usable
 * location and the "spwatch_service" flag; it then binds and starts WeatherTask. The task
 * downloads the forecast XML off the main thread, waits briefly for the bind, and passes the XML
 * to parseReport. A good parse saves the text as "old_weather_report" and sends it, and a failed
 * download or a missing temperature sends the saved text instead. lat, lng and mBound are shared
 * between the main thread and the task.
 */
package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NDFDWeatherService extends Service {

	SpwatchService mService;
	/**
	 * volatile because ServiceConnection callbacks set it on the main thread while WeatherTask
	 * polls it on a background thread.
	 */
	volatile boolean mBound = false;
	private static final String weatherPreferences = "WeatherForecast";

	/**
	 * Set by getLocation before the task starts, then read in doInBackground to build the query.
	 */
	private double lat;
	private double lng;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unbinds only after onServiceConnected has set mBound, then clears the flag.
		if (mBound) {
			this.unbindService(mConnection);
			mBound = false;
		}
	}

	public boolean isOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null and the result is false.
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses the provider's last cached fix and does not request a new one. It returns false, with
	 * lat and lng left at 0, when there is no fix (shown as a toast) or when either coordinate is
	 * exactly 0.
	 */
	private boolean getLocation(){
		lat = 0;
		lng = 0;
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		String bestProvider = lm.getBestProvider(criteria, false);
		Location location = lm.getLastKnownLocation(bestProvider);
		if (location != null) {
			lat = location.getLatitude();
			lng = location.getLongitude();
			if (lat != 0 && lng != 0) {
				return true;
			}
		} else {
			Toast.makeText(getApplication(), getResources().getString(R.string.no_location), Toast.LENGTH_LONG).show();
		}

		return false;
	}

	private void parseReport(String xml) {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		try {
			// Refusing DOCTYPE declarations and not expanding entity references stops the parser
			// from loading DTDs or expanding entities found in the server's response.
			builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Parser does not support this feature; keep its defaults
		}
		builderFactory.setExpandEntityReferences(false);
		DocumentBuilder builder;
		try {
			builder = builderFactory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new StringReader(xml)));
			XPath xpath = XPathFactory.newInstance().newXPath();

			if (xpath != null) {
				// Takes the first value element under each of the maximum and minimum temperature
				// elements, in document order.
				String expression = "//temperature[@type='maximum']/value[1]";
				Node maxNode = (Node) xpath.evaluate(expression, document, XPathConstants.NODE);

				expression = "//temperature[@type='minimum']/value[1]";
				Node minNode = (Node)xpath.evaluate(expression, document, XPathConstants.NODE);

				if (maxNode != null && minNode != null) {
					// For example, a maximum of 75 and a minimum of 52 give "H:75 L:52" followed
					// by a NUL character.
					String message = "H:"+maxNode.getTextContent()+" L:"+minNode.getTextContent()+"\0";

					SharedPreferences settings = getSharedPreferences(weatherPreferences, Context.MODE_PRIVATE);
					SharedPreferences.Editor moreEditor = settings.edit();
					moreEditor.putString("old_weather_report", message);
					moreEditor.commit();  

					// Two header bytes plus the message bytes, in the platform default charset;
					// "H:75 L:52\0" is 10 bytes, so the buffer holds 12 and buf.array() is exactly
					// full.
					ByteBuffer buf = ByteBuffer.allocate((message.getBytes().length +2));
					buf.put((byte) 0x9a);
					buf.put((byte) 0x20);
					buf.put(message.getBytes());

					// If the bind has not completed, the report is saved but not sent, and the
					// service still stops.
					if (mBound) {
						mService.writeToTheWatch(42, buf.array(), buf.array().length);
					}
					// stopSelf leads to onDestroy, which unbinds from SpwatchService.
					stopSelf();
				} else {
					// Fallback in case our temperature parsing failed
					sendOldWeatherReport();
				}
			} else {
				// Fallback in case our XPath factory failed to instantiate
				sendOldWeatherReport();
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
	}
	
	private void sendOldWeatherReport()
	{
		SharedPreferences settings = getSharedPreferences(weatherPreferences, Context.MODE_PRIVATE);
		// Null when no report has ever been parsed; then nothing is sent.
		String message = settings.getString("old_weather_report", null);
		
		if (message != null) {
			ByteBuffer buf = ByteBuffer.allocate((message.getBytes().length +2));
			buf.put((byte) 0x9a);
			buf.put((byte) 0x20);
			buf.put(message.getBytes());

			if (mBound) {
				mService.writeToTheWatch(42, buf.array(), buf.array().length);
			}
			stopSelf();
		}
	}

	/**
	 * Sets mService and mBound once the bind completes; onServiceDisconnected clears only mBound
	 * and leaves mService set.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to SpwatchService, cast the IBinder and get SpwatchService instance
			SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		if (isOnline()) {
			if (getLocation()) {
				SharedPreferences settings = getSharedPreferences("receiver_preferences", Context.MODE_PRIVATE);
				boolean spwatch_on = settings.getBoolean("spwatch_service", false);

				if (spwatch_on) {
					Intent bIntent = new Intent(this, SpwatchService.class);
					// Without BIND_AUTO_CREATE, the bind connects only if SpwatchService is
					// already running; BIND_NOT_FOREGROUND keeps the bind from raising that
					// service's scheduling priority.
					this.bindService(bIntent, mConnection, Service.BIND_NOT_FOREGROUND);

					// No URLs are passed in; the task reads lat and lng from the fields.
					new WeatherTask().execute();
				}
			}
		}

		return Service.START_STICKY;
	}

	private class WeatherTask extends AsyncTask<URL, Integer, Long> {
		protected Long doInBackground(URL... urls) {
			Calendar c = Calendar.getInstance();
			Date d = c.getTime();
			// The begin time is the current local time with milliseconds and a numeric zone offset
			// such as -0500; Locale.US keeps the digits ASCII.
			String format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);

			String responseString = null;

			// The server base comes from the "ndfd_server" preference, or a built-in host by
			// default. The query asks for a time series of maximum and minimum temperatures with
			// an empty end time.
			String url = PreferenceManager.getDefaultSharedPreferences(NDFDWeatherService.this).getString("ndfd_server", "http://graphical.weather.gov")
					+ "/xml/sample_products/browser_interface/ndfdXMLclient.php?lat="+
					lat+"&lon="+lng+"&product=time-series&begin="+ sdf.format(d) +
					"&end=&maxt=maxt&mint=mint";

			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			try {
				response = httpclient.execute(new HttpGet(url));
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK){
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					// toString decodes the body with the platform default charset.
					responseString = out.toString();
				} else{
					//Closes the connection.
					response.getEntity().getContent().close();
					// A status other than 200 closes the body and throws; the catch below leaves
					// responseString null.
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The bind completes on the main thread: waits for it, so the report reaches the watch.
			try {
				// Polls up to 100 times every 20 ms, about 2 seconds at most, for
				// onServiceConnected to set mBound, then goes on either way.
				for (int i = 0; i < 100 && !mBound; i++) Thread.sleep(20);
			} catch (InterruptedException e) {
				// nothing reaches the watch then
			}
			if(responseString != null) {
					// parseReport runs on this background thread, and so do its preference commit
					// and its write to the watch.
					parseReport(responseString);
			} else {
				// Use generic weather data in case we couldn't obtain a weather report
				sendOldWeatherReport();			
			}

			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Long result) {
		}
	}
} // end class
