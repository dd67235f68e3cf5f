/*
 * Shows and edits display settings kept in the default shared preferences: world clock and weather
 * on/off, a chosen time zone city and a temperature scale. onCreateView finds the views and
 * registers a local receiver for "weather". onResume loads the stored values into the views and
 * starts WorldClockService and OpenWeatherService for each enabled feature. onClick switches on
 * the clicked layout id, saves the new value and then either sends a local toggle broadcast or
 * opens a pick-list dialog whose choice restarts the matching service.
 */
package com.valvitro.martianwatchalerts;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

/*
 * This Fragment handles the display settings:
 * world clock, time zone, weather and temperature scale.
 */

public class DisplayFragment extends SherlockFragment {

	/**
	 * Assigned in onCreateView; onClick and onResume read them, so both depend on the view having
	 * been created first.
	 */
	private CheckBox worldClockBox,weatherBox;

	/**
	 * Show the stored city name and temperature scale name.
	 */
	private TextView timeZoneDetail, temperatureScaleDetail;

	/**
	 * A new dialog is built on each click; the field lets the delayed handler in the item listener
	 * cancel the one that is showing.
	 */
	private Dialog listDialog, temperatureScaleDialog;

	/**
	 * The framework recreates fragments through a public no-argument constructor.
	 */
	public DisplayFragment(){
		
	}
//Keeps the fragment marked as visible when its state is saved.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		setUserVisibleHint(true);
	}

	//Creates the view,and sets the orientation of the screen.
	//Also there is a check to determine that the app doesn't force restart upon entering the fragment for the first time.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.display, container, false);

		// Masks out the screen size bits: large and xlarge screens follow the sensor, all other
		// sizes are locked to portrait.
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ||
				(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
				Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			// The request is made only when the orientation differs from sensor, so an activity
			// already in that mode gets no repeated request.
			if(getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR){
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}else{
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		worldClockBox = ((CheckBox) view.findViewById(R.id.worldClockBox));
		weatherBox = ((CheckBox) view.findViewById(R.id.weatherBox));
		timeZoneDetail = ((TextView) view.findViewById(R.id.timeZoneDetail));
		temperatureScaleDetail = ((TextView) view.findViewById(R.id.temperatureScaleDetail));

		// Removing before adding keeps a recreated view from registering the same receiver twice;
		// on the first pass there is nothing to remove.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(displayReceiver);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(displayReceiver, new IntentFilter("weather"));

		return view;

	}

	//All the onClick actions that will happen if you decide to change any of the settings.
	public void onClick(View v) {		
		// Each case matches a row layout id; ids not listed fall through with no action.
		switch(v.getId()){
		case R.id.worldClockLayout:
			
			// The box's state before the click decides the new value: it is flipped, written under
			// "world_clock" with a synchronous commit, then announced.
			if(worldClockBox.isChecked()){
				worldClockBox.setChecked(false);
				SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor setupEditor = setupSettings.edit();
				setupEditor.putBoolean("world_clock", false);
				setupEditor.commit();

				// LocalBroadcastManager delivers by matching receivers' IntentFilters on the
				// action "toggleWorldClock"; the component named here plays no part in that match.
				Intent worldClockIn = new Intent(getActivity(),FeatureUpdateService.class);
				worldClockIn.setAction("toggleWorldClock");
				worldClockIn.putExtra("worldClockOn", false);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(worldClockIn);
			}else{
				worldClockBox.setChecked(true);
				SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor setupEditor = setupSettings.edit();
				setupEditor.putBoolean("world_clock", true);
				setupEditor.commit();

				Intent worldClockIn = new Intent(getActivity(),FeatureUpdateService.class);
				worldClockIn.setAction("toggleWorldClock");
				worldClockIn.putExtra("worldClockOn", true);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(worldClockIn);
			}

			// Runs after either branch, so the new setting is saved even when the warning shows; a
			// missing status falls back to "Connection Status" and is compared case-insensitively
			// with the connected string.
			SharedPreferences connectionStatus = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String status = connectionStatus.getString("connection_status", "Connection Status");
			if(!status.equalsIgnoreCase(getResources().getString(R.string.connected))){
				Toast.makeText(getActivity(), getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.timeZoneLayout:
			// The dialog inflates the shared list_view layout, and its title may wrap over several
			// lines.
			listDialog = new Dialog(getActivity());
			listDialog.setTitle(getResources().getString(R.string.time_zone_dialog));
			LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View cityView = li.inflate(R.layout.list_view, null, false);
			listDialog.setContentView(cityView);
			listDialog.setCancelable(true);
			((TextView) listDialog.findViewById(android.R.id.title)).setSingleLine(false);

			ListView cityList = ((ListView) listDialog.findViewById(R.id.listBody));
			cityList.setOnItemClickListener(new OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor setupEditor = setupSettings.edit();
					// Stores the city's display text, not its index; onResume shows this string as
					// it is.
					setupEditor.putString("time_zone", parent.getItemAtPosition(position).toString());
					setupEditor.commit();

					timeZoneDetail.setText(parent.getItemAtPosition(position).toString());
					
					// WorldClockService is started only while the world clock is ticked.
					if(worldClockBox.isChecked()){
						getActivity().startService(new Intent(getActivity(),WorldClockService.class));
					}

					// The handler is made on the thread running onItemClick, the main thread, and
					// closes the dialog 325 ms after the choice instead of at once.
					Handler handler = new Handler(new Handler.Callback(){

						@Override
						public boolean handleMessage(Message msg) {
							listDialog.cancel();
							return false;
						}
					});

					handler.sendEmptyMessageDelayed(0, 325);		

				}
			});
			// Positions in the list equal indexes into the city_names array.
			cityList.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.city_names)));


			listDialog.show();		
			break;
		case R.id.weatherLayout:

			// Same pattern as the world clock case, using the "weather" key, the "toggleWeather"
			// action and the "weatherOn" extra.
			if(weatherBox.isChecked()){
				weatherBox.setChecked(false);
				SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor setupEditor = setupSettings.edit();
				setupEditor.putBoolean("weather", false);
				setupEditor.commit();

				Intent weatherIn = new Intent(getActivity(),FeatureUpdateService.class);
				weatherIn.setAction("toggleWeather");
				weatherIn.putExtra("weatherOn", false);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(weatherIn);
			}else{
				weatherBox.setChecked(true);
				SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor setupEditor = setupSettings.edit();
				setupEditor.putBoolean("weather", true);
				setupEditor.commit();

				Intent weatherIn = new Intent(getActivity(),FeatureUpdateService.class);
				weatherIn.setAction("toggleWeather");
				weatherIn.putExtra("weatherOn", true);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(weatherIn);
			}

			// Same connection check as the world clock case.
			SharedPreferences connectionStatus1 = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String status1 = connectionStatus1.getString("connection_status", "Connection Status");
			if(!status1.equalsIgnoreCase(getResources().getString(R.string.connected))){
				Toast.makeText(getActivity(), getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.temperatureScaleLayout:
			// Built like the time zone dialog but filled from the temperature_scale array.
			temperatureScaleDialog = new Dialog(getActivity());
			temperatureScaleDialog.setTitle(getResources().getString(R.string.temperature_dialog));
			LayoutInflater tempLi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View tempView = tempLi.inflate(R.layout.list_view, null, false);
			temperatureScaleDialog.setContentView(tempView);
			temperatureScaleDialog.setCancelable(true);
			((TextView) temperatureScaleDialog.findViewById(android.R.id.title)).setSingleLine(false);

			ListView tempList = ((ListView) temperatureScaleDialog.findViewById(R.id.listBody));
			tempList.setOnItemClickListener(new OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor setupEditor = setupSettings.edit();
					// Stores the position, not the text: choosing the second item stores 1, and
					// onResume later shows temperature_scale[1], so the array's order has to stay
					// fixed.
					setupEditor.putInt("temperature_scale_int", position);
					setupEditor.commit();

					temperatureScaleDetail.setText(parent.getItemAtPosition(position).toString());

					// OpenWeatherService is started only while weather is ticked.
					if(weatherBox.isChecked()){
						getActivity().startService(new Intent(getActivity(),OpenWeatherService.class));
					}

					Handler handler = new Handler(new Handler.Callback(){

						@Override
						public boolean handleMessage(Message msg) {
							temperatureScaleDialog.cancel();
							return false;
						}
					});

					handler.sendEmptyMessageDelayed(0, 325);
				}
			});
			tempList.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.temperature_scale)));
			temperatureScaleDialog.show();
			break;
		}
	}

	//This is how we reload the settings when this fragment is reopened once again.
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Both features default to true, so with nothing stored both boxes show ticked and both
		// services are started below.
		worldClockBox.setChecked(settings.getBoolean("world_clock", true));
		String cityArray[] = getResources().getStringArray(R.array.city_names);
		// With no stored city, the name at index WorldClockService.CITY_NAME_LOCAL of city_names
		// is shown.
		timeZoneDetail.setText(settings.getString("time_zone", cityArray[WorldClockService.CITY_NAME_LOCAL]));
		weatherBox.setChecked(settings.getBoolean("weather", true));
		String tempArray[] = getResources().getStringArray(R.array.temperature_scale);
		// With no stored scale, index 0 of temperature_scale is shown.
		temperatureScaleDetail.setText(tempArray[settings.getInt("temperature_scale_int", 0)]);
		// Looked up in the activity rather than in this fragment's view, then scrolled back to the
		// top.
		ScrollView scroll = ((ScrollView) getActivity().findViewById(R.id.displayScrollView));
		scroll.scrollTo(0, 0);


//		Start services if they had been canceled
		if(worldClockBox.isChecked()){
			getActivity().startService(new Intent(getActivity(),WorldClockService.class));	 
		}
		if(weatherBox.isChecked()){
			getActivity().startService(new Intent(getActivity(),OpenWeatherService.class));	 
		}
	}

	//Our receivers onDestruction
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreateView.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(displayReceiver);
	}

	//Our receiver that listens for weather updates; it does nothing with them yet.
	private BroadcastReceiver displayReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("weather")){
			}
		}

	};
}
