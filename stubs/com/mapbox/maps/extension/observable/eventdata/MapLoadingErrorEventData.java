// Plain stand-in for the Mapbox Maps SDK v10 (not served): MapLoadingErrorEventData, why a style or source failed.
package com.mapbox.maps.extension.observable.eventdata;

public class MapLoadingErrorEventData {
    private final long begin;
    private final String type;
    private final String message;
    private final String sourceId;

    public MapLoadingErrorEventData(long begin, String type, String message, String sourceId) {
        this.begin = begin;
        this.type = type;
        this.message = message;
        this.sourceId = sourceId;
    }

    public long getBegin() {
        return begin;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getSourceId() {
        return sourceId;
    }
}
