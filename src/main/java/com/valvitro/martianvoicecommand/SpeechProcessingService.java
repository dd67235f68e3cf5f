/*
 * Turns a recognized phrase into a light command and a spoken reply. The receiver is registered
 * for PROCESS_COMMAND local broadcasts when the service starts and unregistered when it is
 * destroyed. Each broadcast carries a list of recognized phrases, and only the first one is read.
 * Its keywords are found with a regular expression. When "philips" is among them, the first
 * matching keyword pair picks a numbered control_hue value, which is broadcast with the
 * HUE_CONTROL action. A reply text is always handed to one of two text-to-speech services, chosen
 * by the platform version.
 */
package com.valvitro.martianvoicecommand;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeechProcessingService extends Service {

    /**
     * Action string that SpeechRecognizerService broadcasts its recognition results with, and the
     * only action this service's receiver is registered for.
     */
    public static final String PROCESS_COMMAND = "com.valvitro.martianvoicecommand.PROCESS_COMMAND";
    private static final Logger logger = LoggerFactory.getLogger(SpeechProcessingService.class);
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Unregistering before registering means repeated start requests leave one registration, so
     * each command is handled once. START_STICKY asks the system to recreate the service if it is
     * killed, and recreation registers the receiver again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(speechProcessingReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(speechProcessingReceiver, new IntentFilter(PROCESS_COMMAND));
        return START_STICKY;
    }


    /**
     * Removes the local registration so the destroyed service gets no more broadcasts.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(speechProcessingReceiver);
    }

    /**
     * One receiver object per service instance, so the same reference can be both registered and
     * unregistered.
     */
    private BroadcastReceiver speechProcessingReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            // The filter already admits only PROCESS_COMMAND; this comparison also ignores letter
            // case.
            if (intent.getAction().equalsIgnoreCase(PROCESS_COMMAND))
            {
                // The "data" extra is the recognizer's result list and must hold at least one
                // entry, because only index 0 is read below.
                ArrayList<String> data = intent.getStringArrayListExtra("data");
                // The keyword list is rebuilt on every broadcast. Every entry is lowercase, and
                // "color loop" is matched as two words joined by a single space.
                List<String> keywords = new ArrayList<String>();
                keywords.add("lights");
                keywords.add("on");
                keywords.add("off");
                keywords.add("red");
                keywords.add("orange");
                keywords.add("yellow");
                keywords.add("green");
                keywords.add("blue");
                keywords.add("purple");
                keywords.add("color loop");
                keywords.add("white");
                keywords.add("dim");
                keywords.add("brighten");
                keywords.add("philips");

                // Builds one alternation bounded by word breaks, e.g.
                // \b(lights|on|off|...|philips)\b. Because of the bounds, "on" matches in "turn
                // on" but not inside "one" or "lemon".
                String keywordStr = "\\b(" + TextUtils.join("|", keywords) + ")\\b";

                Pattern p = Pattern.compile(keywordStr);
                // The pattern is case-sensitive and the keywords are lowercase, so the phrase is
                // lowercased first; "Philips Lights On" then matches all three words.
                Matcher m = p.matcher(data.get(0).toLowerCase());

                ArrayList<String> matchedWords = new ArrayList<String>();
                // Each find() returns the next match in phrase order, and group 1 is the matched
                // keyword. Repeated words are added again, but only membership is tested below.
                while (m.find()) {
                    logger.info(m.group(1));
                    matchedWords.add(m.group(1));
                }

                String message = null;

                // Light commands are only considered when "philips" was heard; any other phrase is
                // just echoed back.
                if (matchedWords.contains("philips"))
                {
                    // The branches are tested top to bottom and the first match wins. For "philips
                    // lights on red" this branch is taken and control_hue 1 is sent, not the red
                    // value 3. For "philips lights off dim" the off branch wins with value 2.
                    if ( matchedWords.contains("lights") && matchedWords.contains("on") )
                    {
                        message = "turning lights on";
                        // The component is set, but a LocalBroadcastManager delivers by action, so
                        // the intent goes to receivers registered locally for HUE_CONTROL.
                        Intent hueIntent = new Intent(getApplication(), PhilipsHueService.class);
                        hueIntent.setAction(PhilipsHueService.HUE_CONTROL);
                        hueIntent.putExtra("control_hue", 1);
                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(hueIntent);
                    }
                    else if (matchedWords.contains("lights") && matchedWords.contains("off"))
                    {
                        message = "turning lights off";
                        Intent hueIntent = new Intent(getApplication(), PhilipsHueService.class);
                        hueIntent.setAction(PhilipsHueService.HUE_CONTROL);
                        hueIntent.putExtra("control_hue", 2);
                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(hueIntent);
                    }
                    else if (matchedWords.contains("lights") && matchedWords.contains("red"))
                    {
                        // Color branches need "lights" plus one color word. For "Philips lights
                        // blue" the matches are philips, lights and blue; the earlier checks fail
                        // and the blue branch sends 7.
                        message = "setting color to red";
                        Intent hueIntent = new Intent(getApplication(), PhilipsHueService.class);
                        hueIntent.setAction(PhilipsHueService.HUE_CONTROL);
                        hueIntent.putExtra("control_hue", 3);
                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(hueIntent);
                    }
                    else if (matchedWords.contains("lights") && matchedWords.contains("orange"))
                    {
                        message = "setting color to orange";
                        Intent hueIntent = new Intent(getApplication(), PhilipsHueService.class);
                        hueIntent.setAction(PhilipsHueService.HUE_CONTROL);
                        hueIntent.putExtra("control_hue", 4);
                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(hueIntent);
                    }
                    else if (matchedWords.contains("lights") && matchedWords.contains("yellow"))
                    {
                        message = "setting color to yellow";
                        Intent hueIntent = new Intent(getApplication(), PhilipsHueService.class);
                        hueIntent.setAction(PhilipsHueService.HUE_CONTROL);
                        hueIntent.putExtra("control_hue", 5);
                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(hueIntent);
                    }
                    else if (matchedWords.contains("lights") && matchedWords.contains("green"))
                    {
                        message = "setting color to green";
                        Intent hueIntent = new Intent(getApplication(), PhilipsHueService.class);
                        hueIntent.setAction(PhilipsHueService.HUE_CONTROL);
                        hueIntent.putExtra("control_hue", 6);
                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(hueIntent);
                    }
                    else if (matchedWords.contains("lights") && matchedWords.contains("blue"))
                    {
                        message = "setting color to blue";
                        Intent hueIntent = new Intent(getApplication(), PhilipsHueService.class);
                        hueIntent.setAction(PhilipsHueService.HUE_CONTROL);
                        hueIntent.putExtra("control_hue", 7);
                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(hueIntent);
                    }
                    else if (matchedWords.contains("lights") && matchedWords.contains("purple"))
                    {
                        message = "setting color to purple";
                        Intent hueIntent = new Intent(getApplication(), PhilipsHueService.class);
                        hueIntent.setAction(PhilipsHueService.HUE_CONTROL);
                        hueIntent.putExtra("control_hue", 8);
                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(hueIntent);
                    }
                    else if (matchedWords.contains("lights") && matchedWords.contains("white"))
                    {
                        message = "setting color to white";
                        Intent hueIntent = new Intent(getApplication(), PhilipsHueService.class);
                        hueIntent.setAction(PhilipsHueService.HUE_CONTROL);
                        hueIntent.putExtra("control_hue", 9);
                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(hueIntent);
                    }
                    else if (matchedWords.contains("color loop") && matchedWords.contains("on"))
                    {
                        // Color-loop branches do not require "lights". However, a phrase that also
                        // contains "lights" and "on" or "off" is taken by the first two branches.
                        message = "Turning color loop on.";
                        Intent hueIntent = new Intent(getApplication(), PhilipsHueService.class);
                        hueIntent.setAction(PhilipsHueService.HUE_CONTROL);
                        hueIntent.putExtra("control_hue", 10);
                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(hueIntent);
                    }
                    else if (matchedWords.contains("color loop") && matchedWords.contains("off"))
                    {
                        message = "Turning color loop off.";
                        Intent hueIntent = new Intent(getApplication(), PhilipsHueService.class);
                        hueIntent.setAction(PhilipsHueService.HUE_CONTROL);
                        hueIntent.putExtra("control_hue", 11);
                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(hueIntent);
                    }
                    else if (matchedWords.contains("lights") && matchedWords.contains("dim"))
                    {
                        // Dim and brighten come after every on, off and color test. "philips dim
                        // the lights" reaches this branch and sends 13.
                        message = "dimming the lights";
                        Intent hueIntent = new Intent(getApplication(), PhilipsHueService.class);
                        hueIntent.setAction(PhilipsHueService.HUE_CONTROL);
                        hueIntent.putExtra("control_hue", 13);
                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(hueIntent);
                    }
                    else if (matchedWords.contains("lights") && matchedWords.contains("brighten"))
                    {
                        message = "brightening the lights";
                        Intent hueIntent = new Intent(getApplication(), PhilipsHueService.class);
                        hueIntent.setAction(PhilipsHueService.HUE_CONTROL);
                        hueIntent.putExtra("control_hue", 14);
                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(hueIntent);
                    }
                    else
                    {
                        // "philips" was heard but no pair matched, so nothing is broadcast and the
                        // original, not lowercased, phrase is read back.
                        message = "I heard "+data.get(0);
                    }
                }
                else
                {
                    // Without "philips" no light command is sent, whatever else matched.
                    message = "I heard "+data.get(0);
                }

                if (message != null)
                {
                    // API level 15 and above uses NewTextToSpeechFileService and older levels use
                    // OldTextToSpeechFileService. Both receive the reply in the "message" extra.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                    {
                        Intent ttsIntent = new Intent(getApplication(), NewTextToSpeechFileService.class);
                        ttsIntent.putExtra("message", message);
                        startService(ttsIntent);
                    }
                    else
                    {
                        Intent ttsIntent = new Intent(getApplication(), OldTextToSpeechFileService.class);
                        ttsIntent.putExtra("message", message);
                        startService(ttsIntent);
                    }

                }
            }
        }
    };
}
