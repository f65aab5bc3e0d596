// Host stand-in for Play services fitness (not served): the host has no Google Fit service. Fitness, hands out clients whose calls fail with API_NOT_CONNECTED.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

public final class Fitness {
    static Status unavailableStatus() {
        return new Status(CommonStatusCodes.API_NOT_CONNECTED, "Google Fit is not available on this host");
    }

    static ApiException unavailable() {
        return new ApiException(unavailableStatus());
    }

    /**
     * Every deleteData call in this stub ignores its client and request and answers with the
     * API_NOT_CONNECTED status, unlike Play services, where the request goes to the Google Fit
     * service.
     */
    public static final HistoryApi HistoryApi = (client, request) -> new PendingResult<Status>() {
        private boolean canceled;

        @Override
        public Status await() {
            return unavailableStatus();
        }

        @Override
        public Status await(long time, TimeUnit unit) {
            return unavailableStatus();
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(ResultCallback<? super Status> callback) {
            if (!canceled) callback.onResult(unavailableStatus());
        }

        @Override
        public void setResultCallback(ResultCallback<? super Status> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    };

    private Fitness() {
    }

    public static SessionsClient getSessionsClient(Context context, GoogleSignInAccount account) {
        return new SessionsClient();
    }

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient();
    }
}
