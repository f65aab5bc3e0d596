// Host stand-in for Play services fitness (not served): the host has no Google Fit service. HistoryApi, the older client-based history calls; results carry the API_NOT_CONNECTED status.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.request.DataDeleteRequest;

public interface HistoryApi {
    PendingResult<Status> deleteData(GoogleApiClient client, DataDeleteRequest request);
}
