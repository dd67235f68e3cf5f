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
    public Fragment getItem(int arg0) {
        SherlockFragment SherlockFragment = null;
        switch(arg0){

        // Open Home Fragment
            case 0:
            	HomeFragment hometab = new HomeFragment();
                SherlockFragment = hometab;
                break;

        // Open Alerts Fragment
            case 1:
            	AlertsFragment fragmenttab2 = new AlertsFragment();
            	SherlockFragment = fragmenttab2;
                break;
                
        // Open Hour Repeater Fragment
            case 2:
            	HourRepeaterFragment fragmenttab3 = new HourRepeaterFragment();
            	SherlockFragment = fragmenttab3;
                break;
                
        // Open Silent Alarms Fragment
            case 3:
            	SilentAlarmsFragment fragmenttab4 = new SilentAlarmsFragment();
            	SherlockFragment = fragmenttab4;
                break;
        // Open Display Fragment
            case 4:
            	DisplayFragment fragmenttab5 = new DisplayFragment();
            	SherlockFragment = fragmenttab5;
                break;
        // Open Setup Fragment
            case 5:
            	SetupFragment fragmenttab6 = new SetupFragment();
            	SherlockFragment = fragmenttab6;
                break;
        // Open Help Fragment
            case 6:
            	HelpFragment fragmenttab7 = new HelpFragment();
            	SherlockFragment = fragmenttab7;
                break;
        }
        return SherlockFragment;
    }

    /** Returns the number of pages */
    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
