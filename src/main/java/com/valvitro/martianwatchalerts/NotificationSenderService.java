/*
 * Forwards app notifications to the watch through a bound SpwatchService. onStartCommand queues
 * each start intent and binds if needed, the connection callback replays that queue, and
 * handleIntent applies the do-not-disturb window before calling sendToWatch. sendToWatch picks a
 * vibration-pattern key and adds an app label for unlisted senders. It then truncates the text and
 * builds a byte buffer whose header depends on the sender and the stored firmware version; for
 * firmware 2.0 or later, and while connected, the buffer goes to NotificationRecordService. One
 * second later it writes to the watch if still bound, and starts a speech service when the tts
 * preference is on; the spwatch_service flag in receiver_preferences gates each stage.
 */
package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

public class NotificationSenderService extends Service {

    /**
     * Set in onServiceConnected and kept after a disconnect; it is only used while mBound is true,
     * inside the delayed write.
     */
    SpwatchService mService;

    public static final String nssTAG = "NotificationSenderService";

    /**
     * Untruncated text of the latest message, without the NUL. The delayed runnable reads a copy
     * taken when it is posted, so a later message overwriting this field does not change what an
     * earlier one speaks.
     */
    String ttsMessage = null;

    /**
     * True between onServiceConnected and either onServiceDisconnected or onDestroy. It decides
     * whether an intent is queued and bound for or handled at once, and whether the delayed write
     * reaches the watch.
     */
    boolean mBound = false;
    /**
     * Holds the intents that arrived before binding finished, in order; each is handled once the
     * connection is up.
     */
    private final LinkedList<Intent> pendingIntents = new LinkedList<Intent>();

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to SpwatchService, cast the IBinder and get the service instance
            SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // Replays the intents that came while the connection was being made, in order, so
            // no notification is lost.
            while (!pendingIntents.isEmpty()) {
                // Each replayed intent still passes through the spwatch_service and do-not-disturb
                // checks, so one queued before the switch was turned off is dropped here.
                handleIntent(pendingIntents.poll());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the next start command sees mBound false and binds again,
            // queueing its intent in the meantime.
            mBound = false;
        }
    };

    @Override
    public void onDestroy() {
        // unbindService throws IllegalArgumentException for a connection that is not registered,
        // hence the flag check.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: returning null refuses binding clients.
        return null;
    }

    /**
     * Sends unless do-not-disturb is on and the current time falls inside the window stored as
     * "HH:mm" strings in disturb_from and disturb_to; if either string is missing, the intent is
     * sent anyway.
     */
    private void handleIntent(Intent intent) {

        SharedPreferences prefs = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
        boolean spwatch_on = prefs.getBoolean("spwatch_service", false);

        if(spwatch_on) {

            // Do-not-disturb settings come from the default preferences, while the on/off switch
            // lives in the separate receiver_preferences file.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            boolean dnd = settings.getBoolean("do_not_disturb", false);

            if (dnd) {
                Calendar now = Calendar.getInstance();

                String disturbFrom = settings.getString("disturb_from", null);
                String disturbTo = settings.getString("disturb_to", null);

                if(disturbFrom != null && disturbTo != null) {

                    // Each string is split on ':' and its first two parts are parsed as hour and
                    // minute. from and to keep today's date and the current seconds, so only the
                    // clock time differs from now.
                    String[] s_from = disturbFrom.split(":");
                    String[] s_to = disturbTo.split(":");

                    Calendar from = Calendar.getInstance();
                    from.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s_from[0]));
                    from.set(Calendar.MINUTE, Integer.parseInt(s_from[1]));

                    Calendar to = Calendar.getInstance();
                    to.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s_to[0]));
                    to.set(Calendar.MINUTE, Integer.parseInt(s_to[1]));

                    // The window wraps midnight. With from 22:00 and to 07:00, a time of 12:30 is
                    // neither after 22:00 nor before 07:00, so the intent is sent; 23:15 is after
                    // from and 06:00 is before to, so both are held back.
                    if (to.before(from)) {
                        if (!now.after(from) && !now.before(to)) {
                            sendToWatch(intent);
                        }
                    } else {
                        // Same-day window, e.g. 13:00 to 15:00: at 14:00 now lies strictly between
                        // them and nothing goes out; at 16:00 the intent is sent.
                        if (now.after(from) && now.before(to)) {
                            // Inside the do-not-disturb period: nothing is sent
                        } else {
                            sendToWatch(intent);
                        }
                    }
                } else {
                    // Do-not-disturb is on but no times are stored, so there is nothing to compare
                    // against and the intent goes through.
                    sendToWatch(intent);
                }
            } else {
                sendToWatch(intent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The switch is checked before binding, so no connection is made while forwarding is off;
        // in that case the intent is discarded rather than queued.
        SharedPreferences prefs = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
        boolean spwatch_on = prefs.getBoolean("spwatch_service", false);

        if(spwatch_on) {

            if (!mBound) {
                Intent bIntent = new Intent(this, SpwatchService.class);
                // Queued before bindService so that onServiceConnected finds it. Further starts
                // that arrive while the bind is pending join the same queue, and each one calls
                // bindService again with the same connection.
                pendingIntents.add(intent);
                // BIND_NOT_FOREGROUND keeps this binding from raising SpwatchService to foreground
                // scheduling priority.
                bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);

            } else {
                handleIntent(intent);
            }
        }

        // START_STICKY lets the system restart the service with a null intent. That null travels
        // through handleIntent to sendToWatch, where reading its extras fails inside the try and
        // leaves message null, so nothing is sent.
        return START_STICKY;
    }

    /**
     * Everything before the final write runs whether or not the service is bound; an intent
     * without a message extra produces no output at all.
     */
    public void sendToWatch(Intent intent) {

        SharedPreferences prefs = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
        boolean spwatch_on = prefs.getBoolean("spwatch_service", false);

        if (spwatch_on) {

            String sender = null;
            String message = null;
            try {
                sender = intent.getStringExtra("sender");  // App package name
                message = intent.getStringExtra("message");
            } catch (Exception e) {
                Log.e(nssTAG, "Notification service exception: " + e.getMessage());
            }

            if (message != null) {

                // Vibration-pattern key handed to NotificationRecordService. It stays empty for a
                // sender that is neither in the list below nor has a stored display name.
                String appNameKey = "";

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                // Display names are stored in the default preferences under the package name
                // followed by "?name".
                String appNamePref = settings.getString(sender + "?name", null);

                // A sender with a stored display name gets a key built from its lowercased
                // package, e.g. com.Example.App becomes buzzer_com.example.app; the fixed list
                // below overrides this.
                if(appNamePref != null) {
                    appNameKey = "buzzer_" + sender.toLowerCase();
                }

                if(sender.equalsIgnoreCase("com.facebook.katana")) {
                    appNameKey = "buzzer_facebook";
                } else if(sender.equalsIgnoreCase("com.twitter.android")) {
                    appNameKey = "buzzer_twitter";
                } else if(sender.equalsIgnoreCase("com.google.android.gm")) {
                    appNameKey = "buzzer_gmail";
                } else if(sender.equalsIgnoreCase("com.whatsapp")) {
                    appNameKey = "buzzer_whatsapp";
                } else if(sender.equalsIgnoreCase("jp.naver.line.android")) {
                    appNameKey = "buzzer_line";
                } else if(sender.equalsIgnoreCase("com.instagram.android")) {
                    appNameKey = "buzzer_instagram";
                } else if(sender.equalsIgnoreCase("com.pinterest")) {
                    appNameKey = "buzzer_pinterest";
                } else if(sender.equalsIgnoreCase("com.google.android.apps.plus")) {
                    appNameKey = "buzzer_google_plus";
                } else if(sender.equalsIgnoreCase("com.skype.raider")) {
                    appNameKey = "buzzer_skype";
                } else if(sender.equalsIgnoreCase("com.renren.xiaonei.android")) {
                    appNameKey = "buzzer_renren";
                } else if(sender.equalsIgnoreCase("co.vine.android")) {
                    appNameKey = "buzzer_vine";
                } else if(sender.equalsIgnoreCase("com.tencent.mm")) {
                    appNameKey = "buzzer_wechat";
                } else if(sender.equalsIgnoreCase("com.linkedin.android")) {
                    appNameKey = "buzzer_linkedin";
                } else if(sender.equalsIgnoreCase("calendar")) {
                    appNameKey = "buzzer_calendar";
                }else if(sender.equalsIgnoreCase("com.google.android.gsf")) {
                    appNameKey = "buzzer_"+"com.google.android.talk";
                }else if(sender.equalsIgnoreCase("com.google.android.talk")) {
                    appNameKey = "buzzer_sms";
                }else if(sender.equalsIgnoreCase("com.android.mms")) {
                    appNameKey = "buzzer_sms";
                }else if(sender.equalsIgnoreCase("com.android.server.telecom")) {
                    appNameKey = "buzzer_missed";
                }else if(sender.equalsIgnoreCase("com.android.phone")) {
                    appNameKey = "buzzer_missed";
                }else if(sender.equalsIgnoreCase("phone_low_battery")) {
                    appNameKey = "buzzer_phone_low_battery";
                }

                final String vibrationPattern = appNameKey;

                if(sender != null) {
                    // Senders outside this fixed list, including demo_sms, demo_email and
                    // phone_low_battery, get their stored display name prefixed; e.g. the name
                    // Weather and the message Rain become "Weather: Rain". Listed senders keep
                    // their text as it is here.
                    if (!sender.equalsIgnoreCase("com.facebook.katana") &&
                            !sender.equalsIgnoreCase("com.twitter.android") &&
                            !sender.equalsIgnoreCase("com.google.android.gm") &&
                            !sender.equalsIgnoreCase("com.whatsapp") &&
                            !sender.equalsIgnoreCase("jp.naver.line.android") &&
                            !sender.equalsIgnoreCase("com.instagram.android") &&
                            !sender.equalsIgnoreCase("com.pinterest") &&
                            !sender.equalsIgnoreCase("com.google.android.apps.plus") &&
                            !sender.equalsIgnoreCase("com.skype.raider") &&
                            !sender.equalsIgnoreCase("com.renren.xiaonei.android") &&
                            !sender.equalsIgnoreCase("co.vine.android") &&
                            !sender.equalsIgnoreCase("com.tencent.mm") &&
                            !sender.equalsIgnoreCase("com.linkedin.android") &&
                            !sender.equalsIgnoreCase("calendar") &&
                            !sender.equalsIgnoreCase("com.google.android.gsf") &&
                            !sender.equalsIgnoreCase("com.google.android.talk") &&
                            !sender.equalsIgnoreCase("com.android.mms") &&
                            !sender.equalsIgnoreCase("com.android.server.telecom") &&
                            !sender.equalsIgnoreCase("com.android.phone")) {

                        settings = PreferenceManager.getDefaultSharedPreferences(this);
                        String appName = settings.getString(sender + "?name", null);

                        if (appName != null) {
                            message = appName + ": " + message;
                        }
                    }
                }

                // Saved before truncation and before the NUL is added, so speech gets the full
                // text.
                ttsMessage = message;

                // Caps the text at 140 chars including the terminator: a 200-char message keeps
                // its first 139 chars and becomes 140 with the NUL. A message of exactly 140 chars
                // is kept whole and becomes 141. These counts are chars, not encoded bytes.
                if(message.length() > 140) {
                    message = message.substring(0, 139);
                }

                // Null terminate the message
                message += "\0";

                // Each branch allocates exactly the header length plus the encoded message length.
                // Once the message is put, the buffer is full, and buf.array() holds only header
                // and message.
                ByteBuffer buf;

                settings = PreferenceManager.getDefaultSharedPreferences(this);
                // Stored as a float; with no stored value, the default 0 selects the
                // older-firmware layout.
                float firmwareVersion = settings.getFloat("firmware_version", 0);     // Get the firmware version (0 if undefined)
                // Known senders get a two-byte header, a per-sender byte followed by 0x20. The gsf
                // sender gets the text label "Talk: " instead, and any other sender gets no
                // header.
                if (firmwareVersion >= 2.0) {                                         // Firmware version 2.0 and later

                    if(sender.equalsIgnoreCase("com.facebook.katana")) {
                        // Sizes come from getBytes() in the platform default charset, so
                        // multi-byte characters count by their encoded length; the same call
                        // encodes the message further down.
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0x97);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.twitter.android")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0x98);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.google.android.gm")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0x96);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.whatsapp")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0xB1);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("jp.naver.line.android")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0xB2);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.instagram.android")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0xB3);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.pinterest")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0xB4);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.google.android.apps.plus")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0xB5);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.skype.raider")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0xB6);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.renren.xiaonei.android")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0xB7);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("co.vine.android")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0xB8);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.tencent.mm")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0xB9);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.linkedin.android")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0xBA);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("demo_sms")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0x93);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("demo_email")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0x96);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("calendar")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0x99);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.google.android.gsf")) {
                        // No header byte here: the six bytes of "Talk: " are written ahead of the
                        // message and counted in the allocation.
                        String label = "Talk: ";
                        buf = ByteBuffer.allocate(message.getBytes().length + label.getBytes().length);
                        buf.put(label.getBytes());
                    } else if(sender.equalsIgnoreCase("com.google.android.talk")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0x93);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.android.mms")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0x93);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.android.server.telecom")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0xA2);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.android.phone")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0xA2);
                        buf.put((byte)0x20);
                    } else {
                        buf = ByteBuffer.allocate(message.getBytes().length);
                    }
                } else {                         // Older firmware

                    // Older firmware keeps headers for facebook, twitter, gmail, the two demo
                    // senders, calendar, talk, mms and the two call senders; the other listed apps
                    // send bare text, and the call senders use a different header byte than under
                    // 2.0.
                    if(sender.equalsIgnoreCase("com.facebook.katana")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0x97);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.twitter.android")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0x98);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.google.android.gm")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0x96);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.whatsapp")) {
                        buf = ByteBuffer.allocate(message.getBytes().length);
                    } else if(sender.equalsIgnoreCase("jp.naver.line.android")) {
                        buf = ByteBuffer.allocate(message.getBytes().length);
                    } else if(sender.equalsIgnoreCase("com.instagram.android")) {
                        buf = ByteBuffer.allocate(message.getBytes().length);
                    } else if(sender.equalsIgnoreCase("com.pinterest")) {
                        buf = ByteBuffer.allocate(message.getBytes().length);
                    } else if(sender.equalsIgnoreCase("com.google.android.apps.plus")) {
                        buf = ByteBuffer.allocate(message.getBytes().length);
                    } else if(sender.equalsIgnoreCase("com.skype.raider")) {
                        buf = ByteBuffer.allocate(message.getBytes().length);
                    } else if(sender.equalsIgnoreCase("com.renren.xiaonei.android")) {
                        buf = ByteBuffer.allocate(message.getBytes().length);
                    } else if(sender.equalsIgnoreCase("co.vine.android")) {
                        buf = ByteBuffer.allocate(message.getBytes().length);
                    } else if(sender.equalsIgnoreCase("com.tencent.mm")) {
                        buf = ByteBuffer.allocate(message.getBytes().length);
                    } else if(sender.equalsIgnoreCase("com.linkedin.android")) {
                        buf = ByteBuffer.allocate(message.getBytes().length);
                    } else if(sender.equalsIgnoreCase("demo_sms")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0x93);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("demo_email")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0x96);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("calendar")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0x99);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.google.android.gsf")) {
                        String label = "Talk: ";
                        buf = ByteBuffer.allocate(message.getBytes().length + label.getBytes().length);
                        buf.put(label.getBytes());
                    } else if(sender.equalsIgnoreCase("com.google.android.talk")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0x93);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.android.mms")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0x93);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.android.server.telecom")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0xB3);
                        buf.put((byte)0x20);
                    } else if(sender.equalsIgnoreCase("com.android.phone")) {
                        buf = ByteBuffer.allocate(message.getBytes().length + 2);
                        buf.put((byte)0xB3);
                        buf.put((byte)0x20);
                    } else {
                        buf = ByteBuffer.allocate(message.getBytes().length);
                    }
                }

                // Writes the encoded message, NUL included, after whatever header went in.
                buf.put(message.getBytes());

                firmwareVersion = settings.getFloat("firmware_version", 0); // Get the firmware version (0 if undefined)
                if (firmwareVersion >= 2.0) {

                    SharedPreferences sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(this);
                    String connectionStatus = sharedPreferences.getString("connection_status", "Connection Status");

                    // The buffer is passed on only when the stored connection_status equals the
                    // connected string resource. NotificationRecordService receives the store
                    // flag, the full byte array, its length, the vibration key, and any
                    // notif_action list and dismiss_key the original intent carried.
                    if (connectionStatus.equalsIgnoreCase(getResources().getString(R.string.connected))) {
                        Intent queuedNotifIntent = new Intent(this.getApplication(), NotificationRecordService.class);
                        queuedNotifIntent.putExtra("store_notif", true);
                        // The length extra equals the array length, since the allocation was
                        // exact.
                        queuedNotifIntent.putExtra("notif_data", buf.array());
                        queuedNotifIntent.putExtra("notif_data_length", buf.array().length);
                        queuedNotifIntent.putExtra("vibration_pattern", vibrationPattern);
                        // Optional extras are copied only when present.
                        ArrayList<NotificationAction> action = intent.getParcelableArrayListExtra("notif_action");
                        if (action != null) {
                            queuedNotifIntent.putParcelableArrayListExtra("notif_action", action);
                        }
                        NotificationKey key = intent.getParcelableExtra("dismiss_key");
                        if (key != null) {
                            queuedNotifIntent.putExtra("dismiss_key", key);
                        }
                        startService(queuedNotifIntent);
                    }
                }

                // new Handler() binds to the calling thread's looper. onStartCommand and
                // onServiceConnected both run on the main thread, so the runnable runs there after
                // 1000 ms.
                Handler handler = new Handler();
                // Final copies so the delayed runnable sends this notification's buffer and text
                // even if another call has since replaced ttsMessage.
                final ByteBuffer buffer = buf;
                final String spoken = ttsMessage;

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // If the connection is gone by then, the watch write is skipped, but the
                        // speech step below still runs.
                        if(mBound) {

                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NotificationSenderService.this);
                            float firmwareVersion = settings.getFloat("firmware_version", 0); // Get the firmware version (0 if undefined)
                            // With firmware 2.0 or later, the write carries only one 0x00 byte
                            // under command 0x05; older firmware is sent the whole buffer under
                            // command 0x28.
                            if (firmwareVersion >= 2.0) {
                                byte[] in = {0x00};
                                mService.writeToTheWatch(0x05, in, in.length);
                            } else {
                                mService.writeToTheWatch(0x28, buffer.array(), buffer.array().length);
                            }
                        }

                        // TTS
                        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(getApplication());
                        // Read when the runnable runs, one second after the notification, so a
                        // toggle made in that gap takes effect.
                        final boolean isTTS = spf.getBoolean("tts", false);

                        if(isTTS) {
                            // API 15 and above uses NewSpeechFileService and earlier releases use
                            // OldSpeechFileService; both get the same tts_message extra.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                Intent in_tts = new Intent(getApplication(), NewSpeechFileService.class);
                                // The text taken when this notification was handled, not a later one's.
                                in_tts.putExtra("tts_message", spoken);
                                startService(in_tts);
                            } else {
                                Intent in_tts = new Intent(getApplication(), OldSpeechFileService.class);
                                in_tts.putExtra("tts_message", spoken);
                                startService(in_tts);
                            }
                        }
                    }
                }, 1000);
            }

        }
    }
}
