/*
 * Main tabbed screen: seven action bar tabs kept in step with a ViewPager whose pages come from
 * MainPagerAdapter. Picking a tab moves the pager and swiping the pager picks the tab, so tab
 * order must match the adapter's positions. onAttachFragment records the fragments by type so that
 * onClick can pass button clicks to each attached one. It also fixes orientation by screen size,
 * opens the welcome screen until welcome_done is set, and has a menu entry that opens
 * LockMeNowActivity.
 */
package com.valvitro.martianwatchalerts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class MainFragmentActivity extends SherlockFragmentActivity {
		
	ActionBar mActionBar;
	ViewPager mPager;
	private static String TAG="MainFragmentActivity";

	/**
	 * Filled by onAttachFragment; each stays null until a fragment of its type is attached, and
	 * onClick skips the null ones.
	 */
	Fragment homeFragment, alertsFragment, hourRepeaterFragment, silentAlarmsFragment, displayFragment, setupFragment, helpFragment;
	
	ActionBar.Tab tab;
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The size bits of screenLayout pick the orientation: large and extra large screens follow
		// the sensor, and all others are held in portrait.
		if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
			    == Configuration.SCREENLAYOUT_SIZE_LARGE) || ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
					    == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
			// On a large or extra large screen device ... let the sensor decide the orientation
			// Unless already set so
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
			
		// Fade animations on entry; onPause applies them again on leaving.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
        setContentView(R.layout.example_pager); //Pager view
        mActionBar = getSupportActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mActionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black)));
        
        mPager = (ViewPager) findViewById(R.id.pager); //findViewById

        // This manager goes to MainPagerAdapter, which creates each page fragment; attaching those
        // fragments is what fills the fragment fields.
        FragmentManager fm = getSupportFragmentManager();
        
        //Setting the ViewPager Listener
        ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Keeps the selected tab in step with a swipe, since the page position equals the
                // tab index.
                mActionBar.setSelectedNavigationItem(position);
            }
        };
        
        // Set ViewPagerListener
        mPager.setOnPageChangeListener(pageChangeListener);
        
        //ViewPager Adapter
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(fm);
        
        //Set Adapter
        mPager.setAdapter(pagerAdapter);

        //Tab Listener
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            public void onTabReselected(ActionBar.Tab tab,
                    FragmentTransaction ft) {
            }
            public void onTabSelected(ActionBar.Tab tab,
                    FragmentTransaction ft) {
                // The tab position is used as the page index, so the tabs added below in the order
                // home, alerts, repeater, alarms, display, setup, help line up with adapter cases
                // 0 to 6.
                mPager.setCurrentItem(tab.getPosition());
            }
            public void onTabUnselected(ActionBar.Tab tab,
                    FragmentTransaction ft) {
            	
            }
        };


        //Add in all 7 tabs
        
        tab = mActionBar.newTab().setText(R.string.home).setTabListener(tabListener);
        mActionBar.addTab(tab);
        
        tab = mActionBar.newTab().setText(R.string.alerts).setTabListener(tabListener);
        mActionBar.addTab(tab);
        
        tab = mActionBar.newTab().setText(R.string.repeater).setTabListener(tabListener);
        mActionBar.addTab(tab);
        
        tab = mActionBar.newTab().setText(R.string.alarms).setTabListener(tabListener);
        mActionBar.addTab(tab);
        
        tab = mActionBar.newTab().setText(R.string.display).setTabListener(tabListener);
        mActionBar.addTab(tab);
        
        tab = mActionBar.newTab().setText(R.string.setup).setTabListener(tabListener);
        mActionBar.addTab(tab);
        
        tab = mActionBar.newTab().setText(R.string.help).setTabListener(tabListener);
        mActionBar.addTab(tab);
        
		//read the shared preference, to determine if we need to show the welcome screen
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean welcomeDone = settings.getBoolean("welcome_done", false);

		// Until welcome_done is true, each create starts the welcome screen on top, and this
		// activity stays beneath it in the back stack.
		if (welcomeDone == false) {
			//show the welcome screen to the user
			Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
			startActivity(welcomeIntent);
		}

	}
	
    @Override
    public void onAttachFragment(android.support.v4.app.Fragment fragment) {
      super.onAttachFragment(fragment);
      
      // Only these seven types are kept; any other attached fragment is ignored.
      if (fragment instanceof HomeFragment) {
    	  homeFragment = fragment;
      } else if (fragment instanceof AlertsFragment){
    	  alertsFragment = fragment;
      } else if (fragment instanceof HourRepeaterFragment){
    	  hourRepeaterFragment = fragment;
      } else if (fragment instanceof SilentAlarmsFragment){
    	  silentAlarmsFragment = fragment;
      } else if (fragment instanceof DisplayFragment){
    	  displayFragment = fragment;
      } else if (fragment instanceof SetupFragment){
    	  setupFragment = fragment;
      } else if (fragment instanceof HelpFragment){
    	  helpFragment = fragment;
      }
    }
	
	@Override
	public void onResume() {
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
	}
	
	/** Called when the user clicks the buttons */
    public void onClick(View v) {
    	// Every attached fragment receives each click, so a view id handled by more than one
    	// fragment runs each of their handlers.
    	if (homeFragment != null)
    		((HomeFragment)homeFragment).onClick(v);
    	if (alertsFragment != null)
    		((AlertsFragment)alertsFragment).onClick(v);
    	if (hourRepeaterFragment != null)
    		((HourRepeaterFragment)hourRepeaterFragment).onClick(v);
    	if (silentAlarmsFragment != null)
    		((SilentAlarmsFragment)silentAlarmsFragment).onClick(v);
    	if (displayFragment != null)
    		((DisplayFragment)displayFragment).onClick(v);
    	if (setupFragment != null)
    		((SetupFragment)setupFragment).onClick(v);
    	if (helpFragment != null)
    		((HelpFragment)helpFragment).onClick(v);
    }
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflating the ActionBar menu
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.actionbar_menu, menu); //Menu resource, Menu
		
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled here return false, letting normal menu processing go on.
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.device_admin: {
			Intent intent = new Intent(this, LockMeNowActivity.class);
			startActivity(intent);
			break;
		}
		default:
			result = false;
			break;
		}
		return result;
	}
	
}
