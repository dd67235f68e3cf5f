package com.valvitro.martianwatchalerts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

/**
 * This class is used for displaying settings that are associated with voice controls.
 * 
 * @see Activity
 */
public class VoiceControlActivity extends Activity {

    
    /**
     * See {@link Activity#onCreate(Bundle)}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voice_controls);
    }
    
    
    /**
     * Handles clicks on the views of the layout.
     */
    public void onClick(View v) {
    	// User clicked the Philips Hue setup text
        switch (v.getId())
        {
            case R.id.philipsHueSetupText:
                Intent hueIntent = new Intent(this, PhilipsHueSetupActivity.class);
                // REORDER_TO_FRONT brings an existing setup screen forward instead of stacking a
                // second copy.
                hueIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(hueIntent);
                break;
            default:
            	break;
        }
    }


    /**
     * See {@link Activity#onResume()}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Make sure we scrolled back to the top.
    	ScrollView scrollLayout = (ScrollView)findViewById(R.id.controlsScrollView);
    	// A reused activity keeps its old scroll position, so each resume resets the settings list
    	// to the top.
    	scrollLayout.scrollTo(0, 0);
    }
}
