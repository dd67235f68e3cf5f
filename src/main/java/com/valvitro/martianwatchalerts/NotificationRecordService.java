/*
 * Keeps a queue of unread watch notifications and a newest-first history of shown ones, and sends
 * them to the watch through a bound SpwatchService in response to start commands. A command is
 * acted on only while the "spwatch_service" preference is on. Until the binding completes, intents
 * wait in pendingIntents and are replayed in order once connected. handleIntent chooses a path
 * from the extras: a reply carrying the current action id runs or dismisses the last
 * notification's action; otherwise it stores a notification, stores a phone call in history, sends
 * the next unread item, or resends a history entry by index.
 */
package com.valvitro.martianwatchalerts;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

public class NotificationRecordService extends Service {
    /**
     * Set in onServiceConnected; the writes to the watch go through it and are guarded by mBound.
     */
    SpwatchService mService;
    /**
     * True only between onServiceConnected and a disconnect or unbind; onStartCommand uses it to
     * choose between queuing an intent and handling it at once.
     */
    boolean mBound = false;
    private static final String TAG = "NotificationRecordService";
    /**
     * FIFO of notifications not yet shown; created together with readLinkedList on the first bind
     * attempt in onStartCommand.
     */
    Queue <NotificationObject> unreadLinkedList;
    /**
     * History with the newest entry at index 0 (push adds at the head), trimmed to 32 entries by
     * dropping the tail; sendOldNotice reads it by index.
     */
    LinkedList <NotificationObject> readLinkedList;
    /**
     * Start intents received while not bound, replayed by onServiceConnected.
     */
    private final LinkedList<Intent> pendingIntents = new LinkedList<Intent>();
    /**
     * Actions of the last notification sent with an action block: index 0 answers bitmap 0x01 and
     * index 1 answers 0x02. Cleared after any reply with the matching id and whenever a
     * notification without actions is sent.
     */
    private ArrayList<NotificationAction> lastAction = null;
    /**
     * Key used to dismiss the last action-bearing notification when the reply has no matching
     * action.
     */
    private NotificationKey dismissKey = null;
    /**
     * Id of the last action-bearing notification sent; incremented before each such send and
     * wrapping as a byte, so only a reply carrying this id is treated as an action reply.
     */
    private byte actionId = 0;
    
    @Override
    public IBinder onBind(Intent i) {
        // The service is only started, never bound, so it returns no binder.
        return null;
    }
    
    @Override
    public void onDestroy() {
        // Empties both queues and releases the SpwatchService binding so that the connection does
        // not outlive this service.
        super.onDestroy();
        if(unreadLinkedList != null){
        	unreadLinkedList.clear();
        }
        if(readLinkedList != null){
        	readLinkedList.clear();
        }
        if(mBound){
        	unbindService(mConnection);
        	mBound = false;
        }
    }
    
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // The cast relies on SpwatchService handing back its LocalBinder, which gives direct
            // access to the service object.
            SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // Delivers the intents that arrived before the binding completed, in order, each
            // handled once.
            while(!pendingIntents.isEmpty()){
            	handleIntent(pendingIntents.poll());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only clears the flag; mService keeps its old reference, but the writes guarded by
            // mBound are skipped until the service reconnects.
            mBound = false;
        }
    };
    
    /**
     * Routes one start intent; the "spwatch_service" flag is read again here because queued
     * intents may be replayed after it has changed.
     */
    private void handleIntent(Intent intent){
    	//check if spwatch_service is on
        SharedPreferences settings = this.getSharedPreferences("receiver_preferences", MODE_PRIVATE);
        boolean spwatch_on = settings.getBoolean("spwatch_service", false);
        
        if (spwatch_on){
            // The default is actionId+1, so an intent without "action_id" never equals the current
            // id and falls through to the storage branch. Example: with actionId 5 a missing extra
            // gives 6; with 127 it wraps to -128, which still differs.
            byte action_id = intent.getByteExtra("action_id", (byte)(actionId+1));
            byte action_bitmap = intent.getByteExtra("action_bitmap", (byte)0);
            Log.d(TAG, "action=" + action_id + " " + action_bitmap);
            if (action_id == actionId){
                // Bitmap 0x01 runs the first recorded action, or dismisses the notification when
                // it had no actions.
                if(action_bitmap == 0x01){
                    if(lastAction != null){
                        try {
                            lastAction.get(0).actionIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    } else if (dismissKey != null){
                        NotificationListeningService.dismissNotification(dismissKey);
                    }
                } else if (action_bitmap == 0x02){
                    if(lastAction != null){
                        if(lastAction.size()>=2){
                            try {
                                lastAction.get(1).actionIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                e.printStackTrace();
                            }
                        } else if (dismissKey != null){
                            NotificationListeningService.dismissNotification(dismissKey);
                        }
                    } else if (dismissKey != null){
                        NotificationListeningService.dismissNotification(dismissKey);
                    }
                } // else ignore invalid action map
                // Clearing both after any matching reply, even one with an unknown bitmap, means a
                // repeated reply with the same id finds nothing to run.
                lastAction = null;
                dismissKey = null;
            } else {
                settings = PreferenceManager.getDefaultSharedPreferences(this);
                // Every path other than an action reply needs a "firmware_version" of at least 2.0
                // in the default preferences; otherwise the intent is dropped.
                if (settings.getFloat("firmware_version", 0f) >= 2.0f){
                    boolean storeNotif = false;
                    boolean storePhoneCall = false;
                    try{
                        // A failure reading the extras is logged and leaves both flags false, so
                        // the intent is handled as a show request.
                        storeNotif = intent.getBooleanExtra("store_notif", false);
                        storePhoneCall = intent.getBooleanExtra("store_phone_call", false);
                    } catch (Exception e){
                        Log.e(TAG, "Store notification service exception: " + e.getMessage());
                    }
                    
                    if(storeNotif){
                        byte [] buffer = null;
                        try{
                            buffer = intent.getByteArrayExtra("notif_data");
                        } catch (Exception e){
                            Log.e(TAG, "Store notification service exception: " + e.getMessage());
                        }
                        if(buffer != null){
                            Calendar c = Calendar.getInstance();
                            Date now = c.getTime();
                            // The actions are only logged here; the list is stored as received,
                            // and the unchecked cast treats every element as a NotificationAction.
                            ArrayList<?> action = intent.getParcelableArrayListExtra("notif_action");
                            if(action != null){
                                for (Object obj : action) {
                                    if (obj instanceof NotificationAction) {
                                        Log.d(TAG, "action=" + ((NotificationAction) obj).actionText);
                                    }
                                }
                            }
                            NotificationKey key = intent.getParcelableExtra("dismiss_key");
                            // Appended at the tail, so sendNotification shows unread items in
                            // arrival order.
                            unreadLinkedList.add(new NotificationObject(now,buffer,false,intent.getStringExtra("vibration_pattern"), (ArrayList<NotificationAction>)action, key));
                        }
                    } else {
                        // Phone calls bypass the unread queue and go straight to the head of
                        // history without actions or a dismiss key.
                        if(storePhoneCall){
                            byte [] buffer = null;
                            try{
                                buffer = intent.getByteArrayExtra("notif_data");
                            } catch (Exception e){
                                Log.e(TAG, "Store notification service exception: " + e.getMessage());
                            }
                            if(buffer != null){
                                Calendar c = Calendar.getInstance();
                                Date now = c.getTime();
                                readLinkedList.push(new NotificationObject(now,buffer,false,intent.getStringExtra("vibration_pattern"), null, null));
                                // Example: with 32 entries stored, the push makes 33 and
                                // removeLast drops the oldest, leaving 32.
                                if(readLinkedList.size()>32){
                                    try {
                                        readLinkedList.removeLast();
                                    } catch (NoSuchElementException e) {
                                        Log.e(TAG, "Store notification service exception: " + e.getMessage());
                                    }
                                }
                            }
                        } else {
                            boolean showUnread = false;
                            try{
                                showUnread = intent.getBooleanExtra("show_unread", false);
                            } catch (Exception e){
                                Log.e(TAG, "Store notification service exception: " + e.getMessage());
                            }
                            // "show_unread" asks for the next unread item; otherwise
                            // "notice_index" selects a history entry, defaulting to 0, the newest.
                            if(showUnread){
                                sendNotification();                                
                            } else {
                                int noticeIndex = 0;
                                try{
                                    noticeIndex = intent.getIntExtra("notice_index", 0);
                                } catch (Exception e){
                                    Log.e(TAG, "Store notification service exception: " + e.getMessage());
                                }
                                sendOldNotice(noticeIndex);
                            }
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Commands are ignored while the preference is off, including the first one, so the queues
        // stay null until a command arrives with it on.
        boolean spwatch_on = this.getSharedPreferences("receiver_preferences", MODE_PRIVATE).getBoolean("spwatch_service", false);
        if (spwatch_on){
            if(!mBound){
                Intent bIntent = new Intent(this, SpwatchService.class);
                // The intent is kept until the connection is up, after any that came before it;
                // a sticky restart's null intent is not.
                if(intent != null) pendingIntents.add(intent);
                bindService(bIntent, mConnection, BIND_NOT_FOREGROUND);
                // Both lists are null only before the first bind attempt; later unbound commands
                // keep the existing contents.
                if(readLinkedList == null && unreadLinkedList == null){
                    //The service has just been launched, start with empty queues
                    readLinkedList = new LinkedList<NotificationObject>();
                    unreadLinkedList = new LinkedList<NotificationObject>();
                }
            } else {
                // Already bound: the intent is handled immediately.
                handleIntent(intent);
            }
        }
        // START_STICKY has the system restart the service after it is killed; the restart delivers
        // a null intent, which the unbound branch does not queue.
        return START_STICKY;
    }
    
    /**
     * One stored notification: its receive time, the text bytes sent to the watch, and the
     * optional actions, dismiss key and vibration preference name that sendNotification reads.
     */
    public class NotificationObject {
        public Date received;
        public byte [] buffer;
        public boolean isRead;
        ArrayList<NotificationAction> action;
        public NotificationKey key;
        public String vibrationPattern;
        public NotificationObject(Date now, byte[] buf, boolean isRead, String pattern, ArrayList<NotificationAction> action, NotificationKey key){
            this.received=now;
            this.buffer=buf;
            this.isRead = isRead;
            this.action = action;
            this.key = key;
            this.vibrationPattern = pattern;
        }
    }
    
    /**
     * Sends history entry noticeIndex (0 is the newest) with command 69 and six date bytes in
     * front. An index at or past the end sends command 69 with no data, which marks the end of the
     * history.
     */
    public void sendOldNotice(int noticeIndex){
        Log.d(TAG, "Send read notification at index = " + noticeIndex);
        if(readLinkedList.isEmpty() || readLinkedList == null || readLinkedList.size() <= noticeIndex) {
            if(mBound) {
                //indicate end of queue
                Log.d(TAG, "history queue is empty");
                mService.writeToTheWatch(69, null, 0);
            }
        } else {
            Log.d(TAG, "history queue size = " + readLinkedList.size());
            if (readLinkedList.size() == 0){
                //indicate end of queue
                mService.writeToTheWatch(69, null, 0);
            } else {
                NotificationObject tempNotificationObject = readLinkedList.get(noticeIndex);
                if (tempNotificationObject == null){
                    Log.d(TAG, "notification is null");
                } else {
                    Log.d(TAG, "Old entry date " + tempNotificationObject.received.toString());
                    Calendar c = Calendar.getInstance();
                    c.setTime(tempNotificationObject.received);
                    // Six header bytes: year minus 2000, month as 1 to 12 (Calendar months start
                    // at 0), day of month, hour (0 to 23), minute and second, each cast to one
                    // byte, followed by the stored text bytes.
                    ByteBuffer buffer = ByteBuffer.allocate(tempNotificationObject.buffer.length+6);
                    buffer.put((byte) (c.get(Calendar.YEAR)-2000));
                    buffer.put((byte) (c.get(Calendar.MONTH)+1));
                    buffer.put((byte) c.get(Calendar.DAY_OF_MONTH));
                    buffer.put((byte) c.get(Calendar.HOUR_OF_DAY));
                    buffer.put((byte) c.get(Calendar.MINUTE));
                    buffer.put((byte) c.get(Calendar.SECOND));
                    buffer.put(tempNotificationObject.buffer);
                    if (mBound){
                        mService.writeToTheWatch(69, buffer.array(), buffer.array().length);
                    }
                }
            }
        }
    }
    
    // Length of the UTF-8 string in buf, cut at a character boundary so that it stays below length
    private static int spLimitString(byte [] buf, int length){
        // Steps through UTF-8 by lead byte: 0xxxxxxx advances 1 byte, 110xxxxx 2, 1110xxxx 3,
        // 11110xxx 4, and the 5- and 6-byte forms likewise; any other byte, such as a stray
        // continuation byte, advances 1.
        int len = 0;
        int prevLen = 0;
        // Stops at a NUL byte or once len reaches length; prevLen keeps the start of the last
        // character stepped over.
        while(buf[len] != 0 && len < length){
            prevLen=len;
            if ((buf[len]&0x80) == 0) {
                len += 1;
            } else if ((buf[len]&0xE0) == 0xC0) {
                len += 2;
            } else if ((buf[len]&0xF0) == 0xE0) {
                len += 3;
            } else if ((buf[len]&0xF8) == 0xF0) {
                len += 4;
            } else if ((buf[len]&0xFC) == 0xF8) {
                len += 5;
            } else if ((buf[len]&0xFE) == 0xFC) {
                len += 6;
            } else {
                len += 1;
            }
        }
        // If the last character reached or crossed the limit, len falls back to that character's
        // start, so the result is always below length. Example: with length 5, "ab" followed by a
        // 3-byte character moves len 0, 1, 2, 5; since 5 >= 5 the result is 2.
        if(len >= length){
            len = prevLen;
        }
        return len;
    }
    

    /**
     * Takes the head of the unread queue, moves it into history as read, and sends it with one of
     * three layouts chosen by firmware version: command 40 with the bare text below 2.0, command
     * 71 with a pattern byte and the text from 2.0, and command 79 with an action block from 2.2
     * when the item has actions or a dismiss key.
     */
    public void sendNotification(){
        Log.d(TAG, "Send unread notification.");
        // With an empty queue nothing is sent, so the watch gets no reply.
        if(!unreadLinkedList.isEmpty() && unreadLinkedList != null){
            Log.d(TAG, "unread queue size = " + unreadLinkedList.size());
            if (unreadLinkedList.size() != 0){
                NotificationObject tempNotificationObject = null;
                try {
                    tempNotificationObject = unreadLinkedList.remove();
                } catch (NoSuchElementException e) {
                    Log.e(TAG, "Send notification service exception: " + e.getMessage());                    
                }
                if (tempNotificationObject == null){
                    Log.d(TAG, "notification is null");
                } else {
                    // The history copy drops the actions and key and uses the "default" vibration
                    // name, so a resend through sendOldNotice carries only the time and text.
                    readLinkedList.push(new NotificationObject(tempNotificationObject.received,tempNotificationObject.buffer,true,"default", null, null));
                    Log.d(TAG, "history queue new size = " + readLinkedList.size());
                    if(readLinkedList.size()>32){
                        try {
                            readLinkedList.removeLast();
                        } catch (NoSuchElementException e) {
                            Log.e(TAG, "Store notification service exception: " + e.getMessage());                            
                        }
                    }
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    if (settings.getFloat("firmware_version", 0f) >= 2.0f){
                        // Layout without actions: one pattern byte followed by the whole text
                        // buffer.
                        ByteBuffer buffer = ByteBuffer.allocate(tempNotificationObject.buffer.length+1);
                        int strlen = 0;
                        String actionString = "";
                        boolean haveAction = false;
                        if (settings.getFloat("firmware_version", 0f) >= 2.2f &&
                                (tempNotificationObject.action != null || tempNotificationObject.key != null)){
                            haveAction = true;
                        }
                        byte actionMap = 0;
                        if (haveAction){
                            if (tempNotificationObject.action != null) {
                                actionString = "[\u0804 " + tempNotificationObject.action.get(0).actionText+"]";
                                if (tempNotificationObject.action.size() > 1){
                                    actionString = actionString + "[\u0805 "+ tempNotificationObject.action.get(1).actionText+"]";
                                    actionMap = 0x03;
                                } else if (tempNotificationObject.key != null) {
                                    actionString = actionString + "[\u0805 "+ getResources().getString(R.string.notification_dismiss)+"]";
                                    actionMap = 0x03;
                                } else {
                                    actionMap = 0x01;
                                }
                            } else if (tempNotificationObject.key != null) {
                                actionString = "[\u0805 "+ getResources().getString(R.string.notification_dismiss)+"]";
                                actionMap = 0x02;
                            }
                            
                            //Shorten the notification text so that it fits together with the action text
                            int len = actionString.getBytes().length;
                            // The payload is 4 header bytes (pattern, map, id, text length), then
                            // strlen text bytes, the labels and a NUL, which is strlen+len+5 in
                            // all. Example: a 130-byte buffer with 20 label bytes gives 154 > 140,
                            // so the text is cut below 115 bytes and the payload stays at most
                            // 139. A short text drops only its final byte.
                            if (tempNotificationObject.buffer.length + len + 4 > 140){
                                strlen = spLimitString(tempNotificationObject.buffer, 140-(len+5));
                            } else {
                                strlen = tempNotificationObject.buffer.length-1;
                            }
                            // Adds the terminating NUL that the +5 in the allocation accounts for.
                            actionString = actionString + "\0";
                            buffer = ByteBuffer.allocate(strlen+len+5);
                        }
                        
                        // Default patterns used when no value is stored for the name;
                        // "buzzer_missed" shares the call default.
                        int defaultCallPattern = 0x3FE2; 
                        int defaultSmsPattern = 0x3FD6; 
                        int defaultPattern = 0x3FE;
                        int defaultGmailPattern = 0x3FE6;                    
                        int defaultCalendarPattern = 0x3FD5;
                        int pattern;
                        String vibrationPreferenceName = tempNotificationObject.vibrationPattern;
                        if(vibrationPreferenceName.equalsIgnoreCase("buzzer_call")){
                            pattern = settings.getInt("buzzer_call",defaultCallPattern);
                            
                        } else {
                            if(vibrationPreferenceName.equalsIgnoreCase("buzzer_missed")){
                                pattern = settings.getInt("buzzer_missed",defaultCallPattern);
                                
                            } else {
                                if(vibrationPreferenceName.equalsIgnoreCase("buzzer_sms")){
                                    pattern = settings.getInt("buzzer_sms",defaultSmsPattern);
                                } else if(vibrationPreferenceName.equalsIgnoreCase("buzzer_calendar")){
                                    pattern = settings.getInt("buzzer_calendar",defaultCalendarPattern);
                                } else if(vibrationPreferenceName.equalsIgnoreCase("buzzer_phone_low_battery")){
                                        pattern = settings.getInt("buzzer_phone_low_battery",defaultPattern);
                                } else if(vibrationPreferenceName.equalsIgnoreCase("buzzer_facebook")){
                                    pattern = settings.getInt("buzzer_facebook",defaultPattern);
                                } else if(vibrationPreferenceName.equalsIgnoreCase("buzzer_twitter")){
                                    pattern = settings.getInt("buzzer_twitter",defaultPattern);
                                } else if(vibrationPreferenceName.equalsIgnoreCase("buzzer_gmail")){
                                    pattern = settings.getInt("buzzer_gmail",defaultGmailPattern);
                                } else if(vibrationPreferenceName.equalsIgnoreCase("buzzer_whatsapp")){
                                    pattern = settings.getInt("buzzer_whatsapp",defaultPattern);
                                } else if(vibrationPreferenceName.equalsIgnoreCase("buzzer_line")){
                                    pattern = settings.getInt("buzzer_line",defaultPattern);
                                } else if(vibrationPreferenceName.equalsIgnoreCase("buzzer_instagram")){
                                    pattern = settings.getInt("buzzer_instagram",defaultPattern);
                                } else if(vibrationPreferenceName.equalsIgnoreCase("buzzer_pinterest")){
                                    pattern = settings.getInt("buzzer_pinterest",defaultPattern);
                                } else if(vibrationPreferenceName.equalsIgnoreCase("buzzer_google_plus")){
                                    pattern = settings.getInt("buzzer_google_plus",defaultPattern);
                                } else if(vibrationPreferenceName.equalsIgnoreCase("buzzer_skype")){
                                    pattern = settings.getInt("buzzer_skype",defaultPattern);
                                } else if(vibrationPreferenceName.equalsIgnoreCase("buzzer_renren")){
                                    pattern = settings.getInt("buzzer_renren",defaultPattern);
                                } else if(vibrationPreferenceName.equalsIgnoreCase("buzzer_vine")){
                                    pattern = settings.getInt("buzzer_vine",defaultPattern);
                                } else if(vibrationPreferenceName.equalsIgnoreCase("buzzer_wechat")){
                                    pattern = settings.getInt("buzzer_wechat",defaultPattern);
                                } else if(vibrationPreferenceName.equalsIgnoreCase("buzzer_linkedin")){
                                    pattern = settings.getInt("buzzer_linkedin",defaultPattern);
                                } else {
                                   // Any other name is read as a preference key of its own, with
                                   // the generic default.
                                   pattern = settings.getInt(tempNotificationObject.vibrationPattern,defaultPattern);
                                }
                            }                            
                        }
                        // Only the low 8 bits of the pattern are sent; for example 0x3FE2 becomes
                        // 0xE2.
                        buffer.put((byte) pattern);
                        if (haveAction){
                            buffer.put(actionMap);
                            // Incremented before writing, so the id sent is the one handleIntent
                            // later compares a reply against.
                            actionId++;
                            buffer.put(actionId);
                            buffer.put((byte) strlen);
                            buffer.put(tempNotificationObject.buffer,0,strlen);
                            buffer.put(actionString.getBytes());
                        } else {
                            buffer.put(tempNotificationObject.buffer);
                        }
                        // When not bound nothing is sent, though the item has already moved from
                        // the unread queue into history.
                        if(mBound) {
                            if(haveAction){
                                // The actions and key are recorded only when command 79 is
                                // actually written, so a later reply with this id has something to
                                // act on.
                                lastAction = tempNotificationObject.action;
                                dismissKey = tempNotificationObject.key;
                                mService.writeToTheWatch(79, buffer.array(), buffer.array().length);
                            } else {
                                lastAction = null;
                                dismissKey = null;
                                mService.writeToTheWatch(71, buffer.array(), buffer.array().length);
                            }
                        }
                    } else {
                        // Firmware below 2.0: the text bytes are sent unchanged with command 40,
                        // without a pattern byte.
                        ByteBuffer buffer = ByteBuffer.allocate(tempNotificationObject.buffer.length);
                        buffer.put(tempNotificationObject.buffer);
                        if (mBound){
                            mService.writeToTheWatch(40, buffer.array(), buffer.array().length);
                        }
                    }
                }
            }
        }
    }
}
