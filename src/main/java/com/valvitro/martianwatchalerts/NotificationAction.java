package com.valvitro.martianwatchalerts;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One action button of a notification: its label and the PendingIntent fired when the watch
 * picks it. Parcelable, since lists of it travel as "notif_action" extras.
 */
public class NotificationAction implements Parcelable {
	public String actionText;
	public PendingIntent actionIntent;

	public NotificationAction(String title, PendingIntent intent) {
		actionText = title;
		actionIntent = intent;
	}

	/**
	 * Fields are read in the order writeToParcel writes them; the two must change together.
	 */
	private NotificationAction(Parcel in) {
		actionText = in.readString();
		// This null-tolerant pair lets an action with no PendingIntent travel too.
		actionIntent = PendingIntent.readPendingIntentOrNullFromParcel(in);
	}

	@Override
	public int describeContents() {
		// The object holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(actionText);
		PendingIntent.writePendingIntentOrNullToParcel(actionIntent, dest);
	}

	public static final Parcelable.Creator<NotificationAction> CREATOR = new Parcelable.Creator<NotificationAction>() {
		public NotificationAction createFromParcel(Parcel in) {
			return new NotificationAction(in);
		}

		public NotificationAction[] newArray(int size) {
			return new NotificationAction[size];
		}
	};
}
