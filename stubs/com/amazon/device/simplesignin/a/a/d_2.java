// Amazon Appstore sign-in SDK: sign-in stand-in; one sign-in request in progress.
package com.amazon.device.simplesignin.a.a;

import java.util.UUID;

/**
 * A request and its id.
 */
public class d_2 {
    public final String requestId;

    public d_2() {
        this(UUID.randomUUID().toString());
    }

    public d_2(String requestId) {
        this.requestId = requestId;
    }

    /** The request id. */
    public String e() {
        return requestId;
    }
}
