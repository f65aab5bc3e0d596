// Amazon Appstore sign-in SDK: sign-in stand-in; matches responses to the requests that asked for them.
package com.amazon.device.simplesignin.a.a.d.a;

import com.amazon.device.simplesignin.a.a.d_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a listener per request id and hands each response to its listener once.
 */
public class a {

    public interface Listener {
        void onResponse(Object response);
    }

    public final Map<String, Listener> listeners = new HashMap<>();

    public void register(d_2 request, Listener listener) {
        listeners.put(request.e(), listener);
    }

    public void deliver(d_2 request, Object response) {
        Listener listener = request == null ? null : listeners.remove(request.e());
        if (listener != null)
            listener.onResponse(response);
    }
}
