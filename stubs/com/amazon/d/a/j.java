// Amazon Appstore sign-in SDK (com.amazon): sign-in stand-in; a reply from the Appstore service, as key/value pairs.
package com.amazon.d.a;

import java.util.HashMap;
import java.util.Map;

/**
 * A service reply. No Appstore runs here, so none ever arrives from outside.
 */
public class j {
    public final Map<String, String> params;

    public j(Map<String, String> params) {
        this.params = params == null ? new HashMap<>() : params;
    }

    /** The reply's parameters. */
    public Map<String, String> b() {
        return params;
    }
}
