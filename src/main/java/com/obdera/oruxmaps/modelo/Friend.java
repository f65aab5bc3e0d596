/*
 * Holds an immutable snapshot of one friend's display and position data, orders friends with
 * active ones first and then by name, and sends them between Android components as a Parcel. The
 * fields are written in a fixed order and read back by the Parcel constructor in that same order.
 */
package com.obdera.oruxmaps.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;

public class Friend implements Comparable<Friend>, Parcelable {

    /**
     * Untyped weak reference that starts empty; it is not written to the parcel, so a Friend
     * rebuilt from a Parcel always starts with an empty reference.
     */
    public WeakReference listenerRef = new WeakReference<>(null);
    public final String name;
    public final int color;
    public final int icon;
    public final int visibility;
    public final String comment;
    public final double distance;
    public final long lastUpdate;
    public final String phone;
    public final boolean active;

    public Friend(String name, int color, int icon, int visibility, String comment, double distance, long lastUpdate, String phone, boolean active) {
        this.name = name;
        this.color = color;
        this.icon = icon;
        this.visibility = visibility;
        this.comment = comment;
        this.distance = distance;
        this.lastUpdate = lastUpdate;
        this.phone = phone;
        this.active = active;
    }

    @Override
    public int compareTo(Friend f) {
        // Two friends with the same active flag sort by String.compareTo on name; otherwise the
        // active one sorts first, so an active "Zoe" comes before an inactive "Ann".
        if (active == f.active)
            return name.compareTo(f.name);
        else if (active)
            return -1;
        else
            return 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A null name or phone is written as "", so it reads back as an empty string rather than
        // null; comment is written as it stands.
        parcel.writeString(name == null ? "" : name);
        parcel.writeInt(color);
        parcel.writeInt(icon);
        parcel.writeInt(visibility);
        parcel.writeString(comment);
        parcel.writeDouble(distance);
        parcel.writeLong(lastUpdate);
        parcel.writeString(phone != null ? phone : "");
        // The boolean is stored as 1 or 0 and read back by comparing with 1.
        parcel.writeInt(active ? 1 : 0);
    }

    /**
     * Reads must stay in the same order and types as writeToParcel, or every later field would be
     * shifted.
     */
    public Friend(Parcel parcel) {
        this.name = parcel.readString();
        this.color = parcel.readInt();
        this.icon = parcel.readInt();
        this.visibility = parcel.readInt();
        this.comment = parcel.readString();
        this.distance = parcel.readDouble();
        this.lastUpdate = parcel.readLong();
        this.phone = parcel.readString();
        this.active = 1 == parcel.readInt();
    }

    public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
        public Friend createFromParcel(Parcel in) {
            return new Friend(in);
        }

        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };
}
