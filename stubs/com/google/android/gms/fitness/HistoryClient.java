// Host stand-in for Play services fitness (not served): the host has no Google Fit service. HistoryClient; every call fails because the Fit service is missing.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HistoryClient {
    HistoryClient() {
    }

    public Task<Void> insertData(DataSet dataSet) {
        return Tasks.forException(Fitness.unavailable());
    }

    public Task<Void> deleteData(DataDeleteRequest request) {
        return Tasks.forException(Fitness.unavailable());
    }
}
