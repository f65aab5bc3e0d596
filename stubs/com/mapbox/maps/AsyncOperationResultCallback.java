// Plain stand-in for the Mapbox Maps SDK v10 (not served): receives whether an operation succeeded.
package com.mapbox.maps;

import com.mapbox.bindgen.Expected;
import com.mapbox.bindgen.None;

public interface AsyncOperationResultCallback {
    void run(Expected<String, None> result);
}
