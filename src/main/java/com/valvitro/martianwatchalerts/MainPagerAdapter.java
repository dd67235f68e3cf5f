package com.valvitro.martianwatchalerts;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Supplies the seven tab fragments; the positions must match the tab order in
 * MainFragmentActivity.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Must equal the number of cases below and the number of tabs, or getItem returns null for an
     * extra page.
     */
    final int PAGE_COUNT = 7;

    /** Constructor of the class */
    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /** This method will be invoked when a page is requested to create */
    @Override
    public Fragment getItem(int position) {
        SherlockFragment fragment = null;
        switch(position){

        // Open Home Fragment
            case 0:
            	fragment = new HomeFragment();
                break;

        // Open Alerts Fragment
            case 1:
            	fragment = new AlertsFragment();
                break;
                
        // Open Hour Repeater Fragment
            case 2:
            	fragment = new HourRepeaterFragment();
                break;
                
        // Open Silent Alarms Fragment
            case 3:
            	fragment = new SilentAlarmsFragment();
                break;
        // Open Display Fragment
            case 4:
            	fragment = new DisplayFragment();
                break;
        // Open Setup Fragment
            case 5:
            	fragment = new SetupFragment();
                break;
        // Open Help Fragment
            case 6:
            	fragment = new HelpFragment();
                break;
        }
        return fragment;
    }

    /** Returns the number of pages */
    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
