package com.teldarix.stravazpot.stream.model;

/**
 * Kinds of sample series, with the service's key for each.
 */
public enum StreamType {
    TIME("time"),
    LATLNG("latlng"),
    ALTITUDE("altitude"),
    HEART_RATE("heartrate"),
    CADENCE("cadence"),
    WATTS("watts"),
    TEMPERATURE("temp");

    public final String rawValue;

    StreamType(String rawValue) {
        this.rawValue = rawValue;
    }

    /** The type with that key, or null. */
    public static StreamType fromRawValue(String rawValue) {
        for (StreamType type : values())
            if (type.rawValue.equals(rawValue))
                return type;
        return null;
    }

    @Override
    public String toString() {
        return rawValue;
    }
}
