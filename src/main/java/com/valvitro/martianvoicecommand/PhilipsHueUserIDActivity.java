package com.valvitro.martianvoicecommand;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valvitro.martianwatchalerts.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists user IDs; tapping an entry saves it as "user_id" for PhilipsHueService.
 */
public class PhilipsHueUserIDActivity extends Activity {
    private ListView userIdListView;
    ArrayAdapter userIdAdapter;
    private List<String> userIdList;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.philips_hue_user_id);
        // The adapter is backed by this list, so a change to the list must be followed by
        // notifyDataSetChanged.
        userIdList = new ArrayList<String>();
        userIdAdapter = new ArrayAdapter<String>(this,
                                             android.R.layout.simple_list_item_1,
                                             userIdList);
        userIdListView = (ListView)findViewById (R.id.whiteList);
        userIdListView.setAdapter(userIdAdapter);
        userIdListView.setOnItemClickListener (new AdapterView.OnItemClickListener() {
                                               @Override
                                               public void onItemClick(AdapterView<?> parent, final View v, final int position, final long id) {
                                                   SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PhilipsHueUserIDActivity.this);
                                                   // commit() writes synchronously, so the value is
                                                   // stored before finish() closes the screen.
                                                   pref.edit().putString("user_id", userIdList.get(position)).commit();
                                                   // PhilipsHueService reads the new ID only on setup
                                                   // or when started with "renew_lf".
                                                   finish();
                                               }
                                           }
        );
        new GetConfigurationTask().execute();
    }

    private class GetConfigurationTask extends AsyncTask<URL, Integer, Long> {
        // The user IDs the bridge's configuration names, read off the UI thread.
        private final List<String> userIds = new ArrayList<String>();

        @Override
        protected Long doInBackground (URL... urls) {
            String address = PreferenceManager.getDefaultSharedPreferences(PhilipsHueUserIDActivity.this).getString("ip_address", null);
            try {
                HttpResponse response = new DefaultHttpClient().execute(new HttpGet("http://" + address + "/api/config"));
                JSONObject whitelist = new JSONObject(EntityUtils.toString(response.getEntity())).getJSONObject("whitelist");
                for (Iterator<?> ids = whitelist.keys(); ids.hasNext(); ) {
                    userIds.add((String) ids.next());
                }
            } catch (IOException e) {
                Log.e("PhilipsHueUserID", "No answer from the bridge at " + address);
            } catch (JSONException e) {
                Log.e("PhilipsHueUserID", "No user list in the bridge's configuration");
            }
            return null;
        }

        protected void onProgressUpdate (Integer...progress) {
        }

        protected void onPostExecute (Long result) {
            userIdList.addAll(userIds);
            // Refreshes the list once the background work finishes, on the UI thread.
            userIdAdapter.notifyDataSetChanged();
        }
    }
}
