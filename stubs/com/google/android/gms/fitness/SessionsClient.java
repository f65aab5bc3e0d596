// Host stand-in for Play services fitness (not served): the host has no Google Fit service. SessionsClient; every call fails because the Fit service is missing.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SessionsClient {
    SessionsClient() {
    }

    public Task<Void> insertSession(SessionInsertRequest request) {
        return Tasks.forException(Fitness.unavailable());
    }
}
