// Host stand-in for Play services fitness (not served): the host has no Google Fit service. SessionInsertRequest, a session with its data to store.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.List;

public final class SessionInsertRequest {
    private final Session session;
    private final List<DataSet> dataSets;

    private SessionInsertRequest(Session session, List<DataSet> dataSets) {
        this.session = session;
        this.dataSets = dataSets;
    }

    public Session getSession() {
        return session;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }

    public static final class Builder {
        private Session session;
        private final List<DataSet> dataSets = new ArrayList<>();

        public Builder setSession(Session session) {
            this.session = session;
            return this;
        }

        public Builder addDataSet(DataSet dataSet) {
            dataSets.add(dataSet);
            return this;
        }

        /**
         * Google Fit also refuses a session with no end time here, since an ongoing session cannot
         * be inserted, but this stub checks only that a session was set.
         */
        public SessionInsertRequest build() {
            if (session == null) throw new IllegalStateException("Must specify a valid session.");
            return new SessionInsertRequest(session, dataSets);
        }
    }
}
