/*
 * Hosts five swipeable pages in a ViewPager and mirrors them as action-bar tabs, keeping the two
 * in step in both directions. onCreate fixes the screen orientation by screen size, wires the
 * pager adapter and tab listener, then opens WelcomeActivity until welcome_done is set. Page
 * fragments are captured by type as they attach, so onClick can hand clicks to each live page. The
 * options menu has one handled item, which opens LockMeNowActivity.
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
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class SupportFragmentActivity extends SherlockFragmentActivity {
	private static String TAG="SupportFragmentActivity";
	ActionBar mActionBar;
	ViewPager mPager;
    ActionBar.Tab tab;
    /**
     * Latest attached instance of each page type, set by onAttachFragment; each stays null until
     * its page has attached, which onClick checks before forwarding.
     */
    Fragment homeFragment, alertsFragment, displayFragment, setupFragment, helpFragment;
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        // Masks screenLayout to its size bits: large and extra-large screens may rotate with the
        // sensor, and every smaller screen is locked to portrait.
        if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 
    		Configuration.SCREENLAYOUT_SIZE_LARGE) ||
    		((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
    		 Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
        	if(getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
        		// tablet detected
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        	}
        }
        else { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }      
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);        
        setContentView(R.layout.example_pager); 
 
        mActionBar = getSupportActionBar(); 
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mActionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black)));
             
        mPager = (ViewPager) findViewById(R.id.pager); 
        FragmentManager fm = getSupportFragmentManager(); 
                
        // A swipe selects the tab with the same index, so tab positions and page positions must
        // stay equal.
        ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() { 
            @Override 
            public void onPageSelected(int position) { 
                super.onPageSelected(position); 
                mActionBar.setSelectedNavigationItem(position); 
            } 
        }; 
        mPager.setOnPageChangeListener(pageChangeListener); 
        // The adapter builds pages in the order home, alerts, display, setup, help, which is the
        // order the tabs are added below.
        SupportPagerAdapter pagerAdapter = new SupportPagerAdapter(fm); 
        mPager.setAdapter(pagerAdapter);
        
        // Selecting a tab moves the pager to that tab's position; unselect and reselect need no
        // action.
        TabListener tabListener = new ActionBar.TabListener() { 
            @Override 
            public void onTabSelected(Tab tab, FragmentTransaction ft) { 
                mPager.setCurrentItem(tab.getPosition()); 
            } 
 
            @Override 
            public void onTabUnselected(Tab tab, FragmentTransaction ft) 
            { 
            } 
 
            @Override 
            public void onTabReselected(Tab tab, FragmentTransaction ft) 
            { 
            } 
        }; 
 
        // Add order fixes each tab's position, so adding or reordering tabs here must be matched
        // in SupportPagerAdapter.getItem.
        tab = mActionBar.newTab().setText(R.string.home).setTabListener(tabListener); 
        mActionBar.addTab(tab); 
        tab = mActionBar.newTab().setText(R.string.alerts).setTabListener(tabListener); 
        mActionBar.addTab(tab);  
        tab = mActionBar.newTab().setText(R.string.display).setTabListener(tabListener); 
        mActionBar.addTab(tab); 
        tab = mActionBar.newTab().setText(R.string.setup).setTabListener(tabListener); 
        mActionBar.addTab(tab); 
        tab = mActionBar.newTab().setText(R.string.help).setTabListener(tabListener); 
        mActionBar.addTab(tab);
 
        // show welcome activity if not done yet
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as false, so the welcome screen opens each time onCreate runs until
        // welcome_done is stored as true.
        boolean welcome_done = settings.getBoolean("welcome_done", false);
		if (!welcome_done) {
			Intent welcome_intent = new Intent(SupportFragmentActivity.this, WelcomeActivity.class);
			startActivity(welcome_intent);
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
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Only the five page types are recorded, and a reattached fragment of the same type
		// replaces the earlier reference.
		if (fragment instanceof HomeFragment) {	homeFragment = fragment; }
		else if (fragment instanceof AlertsFragment) { alertsFragment = fragment; } 
		else if (fragment instanceof DisplayFragment) { displayFragment = fragment; }
		else if (fragment instanceof SetupFragment) { setupFragment = fragment; } 
		else if (fragment instanceof HelpFragment) { helpFragment = fragment; } 		
	}
	
	/**
	 * Passes the clicked view to every recorded page, not only the visible one, so each fragment's
	 * onClick must ignore views it does not own; the casts hold because onAttachFragment stores
	 * each field only from its matching type.
	 */
	public void onClick(View v) { 
		if (homeFragment != null) {((HomeFragment) homeFragment).onClick(v); }		
		if (alertsFragment != null) {((AlertsFragment) alertsFragment).onClick(v); }		
		if (displayFragment != null) {((DisplayFragment) displayFragment).onClick(v); }		
		if (setupFragment != null) {((SetupFragment) setupFragment).onClick(v); }		
		if (helpFragment != null) {((HelpFragment) helpFragment).onClick(v); }		
	}
 
 	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.actionbar_menu, menu);
		return true;		
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids other than device_admin leave result false, reporting the selection as
		// unhandled.
		boolean result = false;
        switch (item.getItemId())
        {
            case R.id.device_admin:
                startActivity(new Intent(this, LockMeNowActivity.class));
                result = true;
                break;
        }
        return result;
    }
}
