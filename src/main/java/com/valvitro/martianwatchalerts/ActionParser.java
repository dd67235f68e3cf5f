/*
 * Extracts at most two tappable actions, each a title plus a PendingIntent, from a Notification.
 * Actions stored in the wearable extensions bundle inside the extras are tried first on API 19+.
 * If that yields nothing, the Notification's own actions array is read. Both sources are reached
 * through reflection on the fields extras and actions, and a failed lookup gives null rather than
 * an exception.
 */
package com.valvitro.martianwatchalerts;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFormatException;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ActionParser
{
	private static final String apTAG = "ActionParser";

	public static ArrayList<NotificationAction> getActions(Notification notification, String sender)
	{
		ArrayList<NotificationAction> actions = null;
		// This one sender package always gets null, so its notifications carry no actions.
		if (!sender.equalsIgnoreCase("jp.naver.line.android"))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				actions = parseWearActions(notification);
			}
			// On API 19+ parseWearActions returns an empty list rather than null when it finds
			// nothing, and the size check catches that case.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && (actions == null || actions.size() == 0))
			{
				actions = parseNativeActions(notification);
			}
		}
		return actions;
	}

	/**
	 * Reads the extras field reflectively. A null Bundle is replaced by an empty one so callers
	 * can query keys. The method returns null only when the field is missing or cannot be read.
	 */
	public static Bundle getExtras(Notification notif)
	{
		try
		{
			Field extrasField = Notification.class.getDeclaredField("extras");
			extrasField.setAccessible(true);
			Bundle extras = (Bundle) extrasField.get(notif);
			if(extras == null)
			{
				extras = new Bundle();
			}
			return extras;
		}
		catch (IllegalAccessException | NoSuchFieldException e) {}
		return null;
	}

	/**
	 * An action Bundle needs a "title" entry and a PendingIntent under "actionIntent"; without
	 * either, it yields null and is skipped by the caller.
	 */
	public static NotificationAction parseFromBundle(Bundle action)
	{
		if(action.get("title") != null)
		{
			String title = action.getCharSequence("title").toString();
			PendingIntent pIntent = action.getParcelable("actionIntent");
			return pIntent == null ? null : new NotificationAction(title, pIntent);
		}
		return null;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static NotificationAction parseFromAction(Notification.Action action)
	{
		String title = action.title.toString();
		PendingIntent pIntent = action.actionIntent;
		return pIntent == null ? null : new NotificationAction(title, pIntent);
	}

	public static ArrayList<NotificationAction> parseWearActions(Notification notification)
	{
		ArrayList<NotificationAction> actionsList = new ArrayList<>();

		try
		{
			// Get the bundle, extras object
			Bundle extras = getExtras(notification);
			// The wearable extensions bundle holds its actions under "actions", and each element
			// may be a Bundle or a Notification.Action, so both forms are parsed.
			if(extras.containsKey("android.wearable.EXTENSIONS"))
			{
				Bundle wearbundle = extras.getBundle("android.wearable.EXTENSIONS");
				if (wearbundle.containsKey("actions"))
				{
					// Get the array of actions
					@SuppressWarnings("unchecked")
					ArrayList<Object> actions = (ArrayList<Object>) wearbundle.get("actions");
					for (Object a : actions)
					{
						NotificationAction na = null;
						if (a instanceof Bundle)
						{
							na = parseFromBundle((Bundle) a);
						}
						else if (a instanceof Notification.Action)
						{
							na = parseFromAction((Notification.Action) a);
						}
						if (na != null)
						{
							actionsList.add(na);
							// The list is capped at two actions; later entries are never read.
							if (actionsList.size() >= 2)
							{
								break;
							}
						}
					}
				}
			}
		}
		catch(ParcelFormatException e)
		{
			// A malformed parcel stops parsing, but any actions already added are still returned
			// below.
			Log.d(apTAG, "Got ParcelFormatException at parseWearActions!");
		}
		return actionsList;
	}

	@SuppressLint("NewApi")
	public static ArrayList<NotificationAction> parseNativeActions(Notification notification)
	{
		// Stays null when the notification has no actions array or the Action class or its fields
		// cannot be resolved, and becomes an empty list when no element has both a title and an
		// intent.
		ArrayList<NotificationAction> actionsList = null;
		Object[] actions = getActionsField(notification);
		if(actions != null)
		{
			Field a_title, a_intent;
			try
			{
				// The field handles are resolved once and then read for each element. title and
				// actionIntent are public fields of Notification.Action, so no setAccessible call
				// is needed.
				Class<?> action = Class.forName("android.app.Notification$Action");
				a_title = action.getDeclaredField("title");
				a_intent = action.getDeclaredField("actionIntent");
			}
			catch (ClassNotFoundException | NoSuchFieldException e)
			{
				return null;
			}
			actionsList = new ArrayList<>();
			for (Object action : actions)
			{
				try
				{
					CharSequence tempTitle = (CharSequence) a_title.get(action);
					PendingIntent tempIntent = (PendingIntent) a_intent.get(action);
					if (tempTitle != null && tempIntent != null)
					{
						actionsList.add(new NotificationAction(tempTitle.toString(), tempIntent));
						if (actionsList.size() >= 2)
						{
							break;
						}
					}
				}
				catch (IllegalAccessException e)
				{
					// An element that cannot be read is skipped, and the loop goes on to the next
					// one.
					e.printStackTrace();
				}
			}
		}
		return actionsList;
	}

	/**
	 * The array is null when the notification has no actions or the field cannot be reached.
	 */
	public static Object[] getActionsField(Notification notif)
	{
		Class<?> myClass;
		try
		{
			myClass = Class.forName("android.app.Notification");
			Field actionsField = myClass.getDeclaredField("actions");
			actionsField.setAccessible(true);
			return (Object[]) actionsField.get(notif);
		}
		catch(IllegalAccessException | NoSuchFieldException | ClassNotFoundException e) {}
		return null;
	}
}
