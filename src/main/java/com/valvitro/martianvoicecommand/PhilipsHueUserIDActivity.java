package com.valvitro.martianvoicecommand;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valvitro.martianwatchalerts.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists user IDs; tapping an entry saves it as "user_id" for PhilipsHueService.
 */
public class PhilipsHueUserIDActivity extends Activity {
    private ListView myListView;
    ArrayAdapter myAdapter;
    private List<String> myStringList;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.philips_hue_user_id);
        // The adapter is backed by this list, so a change to the list must be followed by
        // notifyDataSetChanged.
        myStringList = new ArrayList<String>();
        myAdapter = new ArrayAdapter<String>(this,
                                             android.R.layout.simple_list_item_1,
                                             myStringList);
        myListView = (ListView)findViewById (R.id.whiteList);
        myListView.setAdapter(myAdapter);
        myListView.setOnItemClickListener (new AdapterView.OnItemClickListener() {
                                               @Override
                                               public void onItemClick(AdapterView<?> parent, final View v, final int position, final long id) {
                                                   SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PhilipsHueUserIDActivity.this);
                                                   // commit() writes synchronously, so the value is
                                                   // stored before finish() closes the screen.
                                                   pref.edit().putString("user_id", myStringList.get(position)).commit();
                                                   // PhilipsHueService reads the new ID only on setup
                                                   // or when started with "renew_lf".
                                                   finish();
                                               }
                                           }
        );
    }

    private class getConfigurationTask extends AsyncTask<URL, Integer, Long> {
        @Override
        protected Long doInBackground (URL... urls) {
            return null;
        }

        protected void onProgressUpdate (Integer...progress) {
        }

        protected void onPostExecute (Long result) {
            // Refreshes the list once the background work finishes, on the UI thread.
            myAdapter.notifyDataSetChanged();
        }
    }
}
