/*
 * Supplies the five pages for the activity's ViewPager, creating a fresh fragment for each
 * position 0 to 4 in tab order.
 */
package com.valvitro.martianwatchalerts;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;

public class SupportPagerAdapter extends FragmentPagerAdapter 
{ 
    final int PAGE_COUNT = 5;   

    public SupportPagerAdapter(FragmentManager fm) { 
        super(fm); 
    } 
 
     @Override 
    public Fragment getItem(int position) { 
        SherlockFragment fragment; 
        switch (position) { 
            case 0: 
            	fragment = new HomeFragment();
                break; 
            case 1: 
            	fragment = new AlertsFragment();
            	break;
            case 2: 
            	fragment = new DisplayFragment();
            	break;
            case 3: 
                fragment = new SetupFragment();
            	break;
            case 4:
            	fragment = new HelpFragment();
            	break;
            default:
            	fragment = null;
            	break;
        }
        return fragment; 
    } 
 
    @Override 
    public int getCount() { 
        return PAGE_COUNT; 
    } 
}
