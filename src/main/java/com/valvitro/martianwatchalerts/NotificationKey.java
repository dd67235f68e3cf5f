package com.valvitro.martianwatchalerts;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identifies a posted notification so that it can be cancelled later: by its key on Lollipop and
 * later, else by package, id and tag. Travels as the "dismiss_key" extra.
 */
public class NotificationKey implements Parcelable {
	private String lollipopKey;
	private String pkg;
	private int id;
	private String tag;

	/**
	 * Lollipop form: pkg and tag stay null and id stays 0.
	 */
	public NotificationKey(String lollipopKey) {
		this.lollipopKey = lollipopKey;
	}

	/**
	 * Older form: lollipopKey stays null.
	 */
	public NotificationKey(String pkg, int id, String tag) {
		this.pkg = pkg;
		this.id = id;
		this.tag = tag;
	}

	/**
	 * The order must match writeToParcel: key, package, id, tag. Unset strings of either form come
	 * back as null.
	 */
	private NotificationKey(Parcel in) {
		lollipopKey = in.readString();
		pkg = in.readString();
		id = in.readInt();
		tag = in.readString();
	}

	public String getLollipopKey() {
		return lollipopKey;
	}

	public String getPackage() {
		return pkg;
	}

	public String getTag() {
		return tag;
	}

	public int getAndroidId() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(lollipopKey);
		dest.writeString(pkg);
		dest.writeInt(id);
		dest.writeString(tag);
	}

	public static final Parcelable.Creator<NotificationKey> CREATOR = new Parcelable.Creator<NotificationKey>() {
		public NotificationKey createFromParcel(Parcel in) {
			return new NotificationKey(in);
		}

		public NotificationKey[] newArray(int size) {
			return new NotificationKey[size];
		}
	};
}
