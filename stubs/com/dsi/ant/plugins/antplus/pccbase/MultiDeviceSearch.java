// ANT+ plugin library (com.dsi.ant): device stand-in; a search for ANT+ sensors of several types. Without the plugin service it finds nothing and stops with "dependency not installed".
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.EnumSet;

import unnamed.DeviceType;
import unnamed.RequestResult;

/**
 * Searches for sensors of the given types, reporting each one found and, for found ones, their
 * signal strength. Here the search stops at once (on the main thread) with
 * DEPENDENCY_NOT_INSTALLED. {@link #a()} ends it.
 */
public class MultiDeviceSearch {

    /** Told about found devices and about the end of the search. */
    public interface d {
        void a(MultiDeviceSearchResult result);

        void b(RequestResult result);
    }

    /** Told the signal strength (dBm) of a found device, by its result id. */
    public interface c {
        void a(int resultId, int rssi);
    }

    public final EnumSet<DeviceType> deviceTypes;
    public final d callback;
    public final c rssiCallback;
    public boolean closed;

    public MultiDeviceSearch(Context context, EnumSet<DeviceType> deviceTypes, d callback, c rssiCallback) {
        this.deviceTypes = deviceTypes;
        this.callback = callback;
        this.rssiCallback = rssiCallback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!closed)
                callback.b(RequestResult.DEPENDENCY_NOT_INSTALLED);
        });
    }

    /** Ends the search. */
    public void a() {
        closed = true;
    }

    /**
     * A found device: result id (field d), device number, type and name.
     */
    public static class MultiDeviceSearchResult implements Parcelable {
        public final int d;
        public final int deviceNumber;
        public final DeviceType deviceType;
        public final String name;

        public MultiDeviceSearchResult(int resultId, int deviceNumber, DeviceType deviceType, String name) {
            this.d = resultId;
            this.deviceNumber = deviceNumber;
            this.deviceType = deviceType;
            this.name = name;
        }

        /** Device number. */
        public int a() {
            return deviceNumber;
        }

        /** Device type. */
        public DeviceType c() {
            return deviceType;
        }

        /** Display name. */
        public String d() {
            return name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(d);
            dest.writeInt(deviceNumber);
            dest.writeInt(deviceType.ordinal());
            dest.writeString(name);
        }

        public static final Creator<MultiDeviceSearchResult> CREATOR = new Creator<MultiDeviceSearchResult>() {
            @Override
            public MultiDeviceSearchResult createFromParcel(Parcel source) {
                return new MultiDeviceSearchResult(source.readInt(), source.readInt(), DeviceType.values()[source.readInt()], source.readString());
            }

            @Override
            public MultiDeviceSearchResult[] newArray(int size) {
                return new MultiDeviceSearchResult[size];
            }
        };
    }
}
