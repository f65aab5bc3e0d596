/*
 * Callback for an OkHttp call, with one method for an I/O failure and one for a received response.
 */
package unnamed;
import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

public interface HttpCallback {
    void onFailure(Call call, IOException e);

    void onResponse(Call call, Response response);
}
