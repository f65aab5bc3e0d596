// ANT+ plugin library (com.dsi.ant): device stand-in; base of the channels that share the common ANT+ data pages.
package com.dsi.ant.plugins.antplus.pccbase;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import unnamed.DataPage;
import unnamed.ResultFlag;

/**
 * Keeps which plugin events are subscribed and the receiver of the common data pages.
 */
public abstract class b extends a {

    /** Event code of the common data pages. */
    public static final int EVENT_DATA_PAGE = 101;

    /** Receives a common data page (battery, manufacturer, product ...). */
    public interface DataPageReceiver {
        void a(long estTimestamp, EnumSet<ResultFlag> eventFlags, long data1, BigDecimal data2, DataPage page, int data4, int data5, int data6);
    }

    public final Set<Integer> subscribedEvents = new HashSet<>();
    public DataPageReceiver dataPageReceiver;

    /** Subscribes to a plugin event. */
    public void z(int eventCode) {
        subscribedEvents.add(eventCode);
    }

    /** Unsubscribes from a plugin event. */
    public void B(int eventCode) {
        subscribedEvents.remove(eventCode);
    }

    /** Sets (or, with null, clears) the common data page receiver. */
    public void F(DataPageReceiver receiver) {
        dataPageReceiver = receiver;
        if (receiver != null)
            z(EVENT_DATA_PAGE);
        else
            B(EVENT_DATA_PAGE);
    }
}
