/*
 * Shows pskey readings in a list and lets the user ask for new ones. On create it starts
 * PskeyReaderService and registers a local receiver for UPDATE_PSKEY_UI, which adds one "Pskey = …
 * Pskey data = …" line per broadcast. The read button sends a READ_PSKEY intent with the typed
 * text as "hex_string" through LocalBroadcastManager, not startService. The receiver lives from
 * onCreate to onDestroy.
 */
package com.valvitro.martianwatchalerts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PskeyReaderActivity extends Activity implements View.OnClickListener {
	/**
	 * Action of the local broadcast that carries a read request with its "hex_string" extra.
	 */
	public static final String READ_PSKEY = "com.valvitro.martianwatchalerts.READ_PSKEY";
	/**
	 * Action the receiver listens for; its intents must carry "pskey" and "pskey_data" string
	 * extras.
	 */
	public static final String UPDATE_PSKEY_UI = "com.valvitro.martianwatchalerts.UPDATE_PSKEY_UI";
	private static final String TAG = "PskeyReaderActivity"; 
	private BroadcastReceiver updatePskeyUIReceiver;
	ArrayAdapter pskeyAdapter;
	private ListView pskeyListView;
	private List<String> pskeyList;
	private EditText txtReadPskey;
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pskey_reader);


        //Preparing ListView and ArrayAdapter
        pskeyList = new ArrayList<String>();
        // The adapter holds pskeyList itself, so lines added to that list show once
        // notifyDataSetChanged is called.
        pskeyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, pskeyList);
        pskeyListView = (ListView) findViewById(R.id.whiteList);
        pskeyListView.setAdapter(pskeyAdapter);
        pskeyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
			}
		});
        
        // setup our UI components
		Button readButton = (Button) findViewById(R.id.btn_read_pskey);
		readButton.setOnClickListener(this);
		
		txtReadPskey = (EditText)findViewById(R.id.txt_read_pskey);

		
		// setup receivers
		updatePskeyUIReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(UPDATE_PSKEY_UI)) {
					String info = "Pskey = " + intent.getStringExtra("pskey") + "\nPskey data = " + intent.getStringExtra("pskey_data");
					// LocalBroadcastManager delivers on the main thread, so the adapter's list can
					// be changed here directly.
					pskeyList.add(info);   	    
					pskeyAdapter.notifyDataSetChanged();
				}
			}
		};

		// Paired with the unregister in onDestroy; registering anywhere else would need a matching
		// removal.
		LocalBroadcastManager.getInstance(this).registerReceiver(updatePskeyUIReceiver, new IntentFilter(UPDATE_PSKEY_UI));
		
		// start the pskey reader service
		Intent startIn = new Intent(PskeyReaderActivity.this, PskeyReaderService.class);
		startService(startIn);
    }
 
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_read_pskey:
			String pskey = txtReadPskey.getText().toString();
			if (pskey!=null) {
				// Only the length is checked: "00a1" is broadcast, while "1A" shows the toast.
				if (pskey.length()==4) {
					// ask the PskeyReaderService to read the given pskey
					Intent startIn = new Intent(PskeyReaderActivity.this, PskeyReaderService.class);
					startIn.setAction(READ_PSKEY);
					startIn.putExtra("hex_string", pskey);
					// Broadcast the intent
					LocalBroadcastManager.getInstance(this).sendBroadcast(startIn);
				} else {
					Toast.makeText(this, "Please put 4 hex characters.", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "String is null.", Toast.LENGTH_SHORT).show();
			}
			
			break;
		}
	}
	 
    @Override
    public void onDestroy() {
		super.onDestroy();
		// Stops UI updates once the activity is gone; the started service is not stopped here.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updatePskeyUIReceiver);
    }
 
}
