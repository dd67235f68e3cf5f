package com.valvitro.martianwatchalerts;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.ArrayList;

/**
 * Listens to notifications and passes them to NotificationReaderService
 * Also serves as interface to API 18+ NotificationListenerService controls
 */
@SuppressLint("NewApi")
public class NotificationListeningService extends NotificationListenerService {
    private final static String TAG = "NotificationListeningService";

    /**
     * Static handle set in onCreate and cleared in onDestroy, so dismissNotification does nothing
     * while the listener is not running.
     */
    public static NotificationListeningService instance;
    public static boolean isNotificationAccessEnabled = false;

    /**
     * Called when this class is bound to.  Needed for listener to work correctly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = super.onBind(intent);
        // The flag follows the system binding, which exists only while notification access is
        // granted.
        isNotificationAccessEnabled = true;
        return binder;
    }

    /**
     * Called when this class is unbound from.  Needed for listener to work correctly.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        boolean result = super.onUnbind(intent);
        isNotificationAccessEnabled = false;
        return result;
    }

    @Override
    public void onDestroy() {
        // super.onDestroy is not called here; only the static handle is cleared.
        instance = null;
    }

    /**
     * Called when this service is created.  Needed for listener to work correctly
     * This basically keeps a handle on this object so that remove can be called from
     * other activities - the service is never actually "started"
     */
    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
    }


    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        // A missing ticker text is passed on as an empty string rather than null.
        String tickerText = "";
        if (sbn.getNotification().tickerText != null) {
            tickerText = sbn.getNotification().tickerText.toString();
        }

        // A null intent means the notification is not forwarded, and no actions or key are
        // gathered.
        Intent intent = NotificationReaderService.parseNotification(
                sbn.getNotification(), sbn.getPackageName(),
                tickerText, getApplication());
        if (intent != null) {
            //if notification actions parsed, add them to the intent
            ArrayList<NotificationAction> list =
                    ActionParser.getActions(sbn.getNotification(), sbn.getPackageName());
            if (list != null && list.size() > 0) {
                intent.putParcelableArrayListExtra("notif_action", list);
            }
            //adds notification key so it can be dismissed later
            NotificationKey key;
            // From Lollipop the system key alone identifies the notification; earlier levels need
            // package, id and tag together.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // for Android L
                key = new NotificationKey(sbn.getKey());
            } else {
                key = new NotificationKey(sbn.getPackageName(),
                        sbn.getId(), sbn.getTag());
            }
            intent.putExtra("dismiss_key", key);

            // The intent from parseNotification is started as a service, carrying actions and the
            // dismiss key.
            startService(intent);
        }
    }

    /**
     * Not needed for functionality, but required by listener interface
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // not needed yet
    }

    /*
    API 18 only methods
     */

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void dismissNotification(NotificationKey key) {
        Log.i(TAG, "Dismiss");
        if(instance != null) {
            // The Lollipop key is used only when present and the device runs Lollipop or later;
            // otherwise the package, tag and id form is used.
            if (key.getLollipopKey() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                instance.cancelNotification(key.getLollipopKey());
            } else {
                instance.cancelNotification(key.getPackage(),
                        key.getTag(), key.getAndroidId());
            }
        }
    }


}
