/*
 * Drives a two-level menu on the watch. It listens for local broadcasts that open or close the
 * menu and report selections, keeps which menu is showing in product, and either rebuilds the menu
 * or sends control broadcasts to PhilipsHueService. Menus go to the watch as byte packets through
 * the bound SpwatchService, and each packet is dropped while no binding is recorded. A single
 * Timer deletes the menu five seconds after the last broadcast, and every new broadcast restarts
 * that countdown. Binding, receiver registration and state reset happen together in
 * onStartCommand, only when the spwatch_service preference is on and mBound is false.
 */
package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.valvitro.martianvoicecommand.PhilipsHueService;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class SecondMenuService extends Service {
    public SecondMenuService() {
    }

    private static final String TAG = "SecondMenuService";
    public static final String SECOND_MENU = "com.valvitro.martianwatchalerts.SECOND_MENU";
    public static final String PROCESS_SECOND_MENU = "com.valvitro.martianwatchalerts.PROCESS_SECOND_MENU";

    /**
     * Pending auto-delete. It is replaced on every broadcast because a TimerTask that has been
     * cancelled cannot be scheduled again.
     */
    private DeleteMenuTask task = new DeleteMenuTask();
    /**
     * One background thread runs every DeleteMenuTask, so deleteMenu can run off the main thread.
     * Once onDestroy cancels it, the timer accepts no further tasks.
     */
    private Timer timer = new Timer();

    SpwatchService mService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onDestroy. createMenu and
     * deleteMenu skip the watch write while it is false.
     */
    boolean mBound = false;
    /**
     * Tracks only what this service last sent to PhilipsHueService, not the real light state. It
     * is reset to false whenever onStartCommand binds.
     */
    private boolean isLightOn;
    private boolean isColorLoopOn;
    /**
     * Stays in 0..6. The Change color item sends colorIndex + 3, so the codes sent range from 3 to
     * 9.
     */
    private int colorIndex;
    /**
     * Besides the two noted values, a selection of item 2 to 9 made while product is outside 0..9
     * stores that item index here.
     */
    private int product; // -1 = Home controls menu, 0 = Philips Hue menu



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending auto-delete before the binding to SpwatchService is released.
        timer.cancel();

        if (mBound) {
            unbindService (mConnection);
            mBound = false;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(secondMenuReceiver);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {

        // The watch service is considered enabled only when this preference is true. A missing key
        // counts as off.
        Boolean spwatch_on = this.getSharedPreferences("receiver_preferences", MODE_PRIVATE).getBoolean("spwatch_service", false);

        // mBound turns true only later, in onServiceConnected, so this block runs on a start that
        // comes before any connection.
        if (spwatch_on && !mBound) {
            //Bind to SpwatchService
            Intent bIntent = new Intent(this, SpwatchService.class);
            bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);

            // Unregistering first stops a repeated start from adding the receiver twice. The two
            // registrations then let one receiver handle both actions.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(secondMenuReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(secondMenuReceiver, new IntentFilter(SECOND_MENU));
            LocalBroadcastManager.getInstance(this).registerReceiver(secondMenuReceiver, new IntentFilter(PROCESS_SECOND_MENU));

            // The menu's Hue items are broadcasts that PhilipsHueService receives.
            startService(new Intent(this, PhilipsHueService.class));

            // Menu toggles restart from off and the colour cycle restarts from index 0 on each
            // fresh binding.
            isLightOn = false;
            isColorLoopOn = false;

            colorIndex = 0;
        }

        // START_STICKY asks the system to recreate the service if it is killed, which calls
        // onStartCommand again.
        return START_STICKY;
    }

    //Connection to SpwatchService to establish a channel to communicate to the watch
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,IBinder service) {
            //We've bounded to SpwatchService, cast the IBinder and get SpwatchService instance
            SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
            // The cast requires SpwatchService to return its LocalBinder from onBind.
            mService = binder.getService();
            mBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. mService keeps its old reference, but every writer checks
            // mBound first.
            mBound = false;
        }
    };


    private BroadcastReceiver secondMenuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Restarts the five-second countdown on any menu broadcast, including an ignored one.
            // The menu is therefore removed five seconds after the last activity.
            task.cancel();
            task = new DeleteMenuTask();
            timer.schedule (task, 5000);

            String action = intent.getAction();

            if (action.equals(SECOND_MENU)) {
                product = -1;

                // The display extra defaults to false, so a SECOND_MENU broadcast that lacks it
                // deletes the menu.
                boolean display = intent.getBooleanExtra("display", false);

                if (display) {
                    //Create menu
                    String menu_title = "Home controls";
                    String[] items = { "Philips Hue", "Exit"};

                    createMenu(menu_title, items);
                }
                else {
                    deleteMenu();
                }
            }
            else if (action.equals(PROCESS_SECOND_MENU)) {
                // Both extras default to -1. A broadcast missing either one fails the check below
                // and does nothing beyond restarting the countdown.
                int status = intent.getIntExtra("menu_status", -1);
                int item_index = intent.getIntExtra("selected_item_index", -1);

                if (status >= 0 && item_index >= 0) {
                    //Only process menu items when there is an open menu (status == 1)
                    if (status == 1) {
                        // An item's meaning depends on product. In the top menu, index 0 is
                        // "Philips Hue" and index 1 is "Exit". In the Hue menu, index 0 is "Go
                        // back" and indexes 1 to 5 are the light controls.
                        switch(item_index) {
                            case 0:
                                // When the Hue menu is showing (product 0), index 0 returns to the
                                // top menu. Otherwise it opens the Hue menu.
                                if (product >= 0) {
                                    //Go back to main menu
                                    product = -1;

                                    String menu_title = "Home controls";
                                    String[] items = { "Philips Hue", "Exit"};

                                    createMenu(menu_title, items);
                                }
                                else if (product < 0) {
                                    //Create Philips Hue (Go back, Enable/Disable lights, Change color, Color loop, Brighten, Dim)
                                    product = 0;

                                    String menu_title = "Philips Hue";
                                    String[] items = { "Go back", "Enable lights", "Change color", "Color loop", "Brighten", "Dim"};

                                    createMenu(menu_title, items);
                                }
                                break;
                            // In the top menu (product -1), index 1 is Exit: it reaches the final
                            // else and deletes the menu. In the Hue menu it flips isLightOn and
                            // sends code 2 when the flag was on or code 1 when it was off.
                            case 1: //Enable/Disable lights
                                if (product == 0) {
                                    if (isLightOn) {
                                        isLightOn = false;

                                        //Switch lights off
                                        Intent hue;
                                        hue = new Intent(getApplication(), PhilipsHueService.class);
                                        hue.setAction(PhilipsHueService.HUE_CONTROL);
                                        hue.putExtra("control_hue", 2);
                                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(hue);
                                    }
                                    else {
                                        isLightOn = true;

                                        //Switch lights on
                                        Intent hue;
                                        hue = new Intent(getApplication(), PhilipsHueService.class);
                                        hue.setAction(PhilipsHueService.HUE_CONTROL);
                                        hue.putExtra("control_hue", 1);
                                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(hue);
                                    }

                                }
                                else if (product == 1 || product == 2 || product == 3|| product == 4 || product == 5 || product == 6 || product == 7 || product == 8 || product == 9) {
                                    //Do nothing
                                }
                                else {
                                    deleteMenu();
                                }
                                break;
                            case 2: //Change color
                                if (product == 0) {
                                    // Worked example: colorIndex 6 becomes 7, wraps to 0, and code
                                    // 3 is sent. A first press after a reset moves 0 to 1 and
                                    // sends code 4.
                                    colorIndex++;

                                    if (colorIndex > 6) {
                                        colorIndex = 0;
                                    }

                                    int hue_color = colorIndex + 3;

                                    //Change color
                                    Intent hue;
                                    hue = new Intent(getApplication(), PhilipsHueService.class);
                                    hue.setAction(PhilipsHueService.HUE_CONTROL);
                                    hue.putExtra("control_hue", hue_color);
                                    LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(hue);
                                }
                                else if (product == 1 || product == 2 || product == 3|| product == 4 || product == 5 || product == 6 || product == 7 || product == 8 || product == 9) {
                                    //Do nothing
                                }
                                else {
                                    // When product is outside 0..9, this selection stores the item
                                    // index in product instead of sending anything. Items 3, 4 and
                                    // 5 follow the same pattern.
                                    product = 2;
                                }
                                break;
                            case 3: //Color loop
                                if (product == 0) {
                                    // Same toggle scheme as the lights: code 11 is sent when the
                                    // flag was on and code 10 when it was off.
                                    if (isColorLoopOn) {
                                        isColorLoopOn = false;

                                        //Switch color loop off
                                        Intent hue;
                                        hue = new Intent(getApplication(), PhilipsHueService.class);
                                        hue.setAction(PhilipsHueService.HUE_CONTROL);
                                        hue.putExtra("control_hue", 11);
                                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(hue);
                                    }
                                    else {
                                        isColorLoopOn = true;

                                        //Switch color loop on
                                        Intent hue;
                                        hue = new Intent(getApplication(), PhilipsHueService.class);
                                        hue.setAction(PhilipsHueService.HUE_CONTROL);
                                        hue.putExtra("control_hue", 10);
                                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(hue);
                                    }
                                }
                                else if (product == 1 || product == 2 || product == 3|| product == 4 || product == 5 || product == 6 || product == 7 || product == 8 || product == 9) {
                                    //Do nothing
                                }
                                else {
                                    product = 3;
                                }
                                break;
                            case 4: //Brighten
                                // Brighten and Dim send fixed codes, 14 and 13, with no local
                                // state, so each press sends one broadcast.
                                if (product == 0) {
                                    Intent hue;
                                    hue = new Intent(getApplication(), PhilipsHueService.class);
                                    hue.setAction(PhilipsHueService.HUE_CONTROL);
                                    hue.putExtra("control_hue", 14);
                                    LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(hue);
                                }
                                else if (product == 1 || product == 2 || product == 3|| product == 4 || product == 5 || product == 6 || product == 7 || product == 8 || product == 9) {
                                    //Do nothing
                                }
                                else {
                                    product = 4;
                                }
                                break;
                            case 5: //Dim
                                if (product == 0) {
                                    Intent hue;
                                    hue = new Intent(getApplication(), PhilipsHueService.class);
                                    hue.setAction(PhilipsHueService.HUE_CONTROL);
                                    hue.putExtra("control_hue", 13);
                                    LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(hue);
                                }
                                else if (product == 1 || product == 2 || product == 3|| product == 4 || product == 5 || product == 6 || product == 7 || product == 8 || product == 9) {
                                    //Do nothing
                                }
                                else {
                                    product = 5;
                                }
                                break;
                            case 6:
                                // Items 6 to 9 never act in either menu. They only record their
                                // index when product is outside 0..9.
                                if (product == 0 || product == 1 || product == 2 || product == 3|| product == 4 || product == 5 || product == 6 || product == 7 || product == 8 || product == 9) {
                                    //Do nothing
                                }
                                else {
                                    product = 6;
                                }
                                break;
                            case 7:
                                if (product == 0 || product == 1 || product == 2 || product == 3|| product == 4 || product == 5 || product == 6 || product == 7 || product == 8 || product == 9) {
                                    //Do nothing
                                }
                                else {
                                    product = 7;
                                }
                                break;
                            case 8:
                                if (product == 0 || product == 1 || product == 2 || product == 3|| product == 4 || product == 5 || product == 6 || product == 7 || product == 8 || product == 9) {
                                    //Do nothing
                                }
                                else {
                                    product = 8;
                                }
                                break;
                            case 9:
                                if (product == 0 || product == 1 || product == 2 || product == 3|| product == 4 || product == 5 || product == 6 || product == 7 || product == 8 || product == 9) {
                                    //Do nothing
                                }
                                else {
                                    product = 9;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Sends the watch a full menu. The packet under command 35 is: byte 0, a count byte, the
     * title, and then each item, every string NUL-terminated. A second packet [1, 0] under command
     * 36 follows it.
     */
    private void createMenu(String menu_title, String[] items) {

        // Clears any menu the watch still shows before the new one is sent.
        deleteMenu();

        int number_of_items = items.length;

        // A title longer than 16 characters is cut to its first 15. A 16-character title is kept
        // whole.
        if (menu_title.length() > 16) {
            menu_title = menu_title.substring(0, 15);
        }

        // The terminator is added to the string itself, so the title's getBytes length below
        // already includes it.
        menu_title += '\0';

        int items_byte_length = 0;

        // Only the first 10 items are counted and written. The buffer adds one extra byte per item
        // for its terminator.
        if (number_of_items <= 10) {
            for (String i : items) {
                items_byte_length += i.getBytes().length;
            }
        }
        else {
            for (int i = 0; i < 10; i++) {
                items_byte_length += items[i].getBytes().length;
            }
        }


        // Worked example: "Home controls" plus NUL is 14 bytes. "Philips Hue" and "Exit" take 11 +
        // 4 bytes, plus 2 terminators. With the two header bytes that gives 1+1+14+15+2 = 33
        // bytes.
        ByteBuffer createMenu = ByteBuffer.allocate(1 + 1 + menu_title.getBytes().length + items_byte_length + number_of_items);
        //iterate over array and create strings
        createMenu.put((byte)0);
        // The count byte is taken from items.length.
        createMenu.put((byte)number_of_items);
        createMenu.put(menu_title.getBytes());

        if (number_of_items <= 10) {
            for (String i : items) {
                createMenu.put((i + '\0').getBytes());
            }
        }
        else {
            for (int i = 0; i < 10; i++) {
                // This branch writes the terminator into the caller's array element itself, not
                // into a copy.
                items[i] += '\0';

                createMenu.put(items[i].getBytes());
            }
        }

        // The whole backing array is sent, so its length equals the size allocated above.
        if (mBound) {
            mService.writeToTheWatch(35, createMenu.array(), createMenu.array().length);
        }

        // Sent after the create packet, under command 36, with bytes 1 and 0.
        ByteBuffer displayMenu = ByteBuffer.allocate(2);
        displayMenu.put((byte)1);
        displayMenu.put((byte)0);

        if (mBound) {
            mService.writeToTheWatch(36, displayMenu.array(), displayMenu.array().length);
        }
    }

    /**
     * A one-byte packet holding 2, sent under the same command 35 whose create packet starts with
     * 0. Nothing is sent while unbound.
     */
    private void deleteMenu() {
        ByteBuffer deleteMenu = ByteBuffer.allocate(1);
        deleteMenu.put((byte)2);

        if (mBound) {
            mService.writeToTheWatch(35, deleteMenu.array(), deleteMenu.array().length);
        }
    }

    /**
     * Runs on the Timer thread and removes the watch menu when the five-second countdown finishes
     * without being restarted.
     */
    class DeleteMenuTask extends TimerTask {
        @Override
        public void run() {
            deleteMenu();
        }
    }
}
