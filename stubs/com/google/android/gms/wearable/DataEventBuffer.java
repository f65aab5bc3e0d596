// Host stand-in for Play services wearable (not served): no watch is ever connected. DataEventBuffer, the data events handed to a listener.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    public DataEventBuffer(List<DataEvent> events) {
        this.events = new ArrayList<>(events);
    }

    public int getCount() {
        return events.size();
    }

    public DataEvent get(int index) {
        return events.get(index);
    }

    public void release() {
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
