// Amazon Appstore sign-in SDK: sign-in stand-in; turns one kind of service reply into a response for the app.
package com.amazon.device.simplesignin.a.a;

import com.amazon.d.a.j;
import com.amazon.device.simplesignin.a.a.d.a.a;
import com.amazon.device.simplesignin.model.RequestStatus;

/**
 * Base of the reply handlers: a subclass reads the reply ({@link #b(j)}) or reports a failed request
 * ({@link #a(RequestStatus)}); either way it hands a response to {@link #a(Object)}.
 */
public abstract class c_2 {
    public final a requestMapper;
    public final String name;
    public final String version;
    public d_2 context;

    public c_2(a requestMapper, String name, String version) {
        this.requestMapper = requestMapper;
        this.name = name;
        this.version = version;
    }

    /** Reports that the request failed. */
    public abstract void a(RequestStatus reason);

    /** Reads a reply; false when it was unusable. */
    public abstract boolean b(j response) throws Exception;

    /** The request being answered. */
    public Object j() {
        return context;
    }

    /** Hands the response to whoever asked. */
    public void a(Object response) {
        requestMapper.deliver(context, response);
    }

    /**
     * Reads the reply to the given request; a reply that cannot be read counts as a failure.
     */
    public boolean handle(d_2 request, j response) {
        context = request;
        try {
            return b(response);
        } catch (Exception e) {
            a(RequestStatus.FAILURE);
            return false;
        }
    }
}
