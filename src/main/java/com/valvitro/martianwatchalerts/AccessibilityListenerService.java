/*
 * Turns notification accessibility events into service intents when the platform notification
 * listener cannot be used, either below API 18 or when notification access is off. Each posted
 * notification's text and package go to NotificationReaderService.parseNotification, and the
 * intent it builds is started with up to two actions from ActionParser attached.
 * onServiceConnected limits the events to notification state changes.
 */
package com.valvitro.martianwatchalerts;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;

public class AccessibilityListenerService extends AccessibilityService
{
	private static final String accTAG = "AccessibilityService";

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !NotificationListeningService.isNotificationAccessEnabled)
		{
			Parcelable parcelable = event.getParcelableData();
			if (parcelable instanceof Notification)  // Verify if it's a notification.
			{
				Notification notification = (Notification) parcelable;
				String message = event.getText().toString();
				Log.d(accTAG, "Package name = " + event.getPackageName());
				Log.d(accTAG, "Notification contents = " + message);
				// event.getText() is a List, and its toString wraps the items in brackets, so
				// "[New message]" becomes "New message" after the first and last characters are
				// cut.
				message = message.substring(1, message.length() - 1);
				if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED)
				{
					// A null intent means the parser chose not to forward this notification, so no
					// action parsing or service start happens.
					Intent intent = NotificationReaderService.parseNotification(notification, event.getPackageName().toString(), message, getApplication());
					if(intent != null)
					{
						ArrayList<NotificationAction> actions = ActionParser.getActions(notification, event.getPackageName().toString());
						if(actions != null && actions.size() > 0)
						{
							intent.putParcelableArrayListExtra("notif_action", actions);
						}
						startService(intent);
					}
				}
			}
		}
	}

	@Override
	public void onInterrupt() {}

	@Override
	public void onServiceConnected()
	{
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
		// A timeout of 0 delivers each notification event at once instead of batching events of
		// the same type.
		info.notificationTimeout = 0;
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
		setServiceInfo(info);
	}
}
