// Host stand-in for Play services fitness (not served): the host has no Google Fit service. DataDeleteRequest, data types to delete in a time span.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataDeleteRequest {
    private final long startMillis;
    private final long endMillis;
    private final List<DataType> dataTypes;

    private DataDeleteRequest(long startMillis, long endMillis, List<DataType> dataTypes) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.dataTypes = dataTypes;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    public static final class Builder {
        private long startMillis;
        private long endMillis;
        private final List<DataType> dataTypes = new ArrayList<>();

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit unit) {
            startMillis = unit.toMillis(startTime);
            endMillis = unit.toMillis(endTime);
            return this;
        }

        public Builder addDataType(DataType dataType) {
            dataTypes.add(dataType);
            return this;
        }

        /**
         * Unlike Google Fit, which also rejects a request that names no data source, data type or
         * session, this build checks only the time interval, so an empty data type list passes.
         */
        public DataDeleteRequest build() {
            if (startMillis <= 0 || endMillis <= startMillis) throw new IllegalStateException("Must specify a valid time interval");
            return new DataDeleteRequest(startMillis, endMillis, dataTypes);
        }
    }
}
