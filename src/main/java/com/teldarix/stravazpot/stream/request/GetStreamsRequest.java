/*
 * Asks for chosen stream types and turns the keyed map that comes back into a list. forTypes sets
 * the types. Execute joins their keys, calls the Source bound in StreamAPI, and tags each returned
 * stream with its type.
 */
package com.teldarix.stravazpot.stream.request;

import com.teldarix.stravazpot.stream.api.StreamAPI;
import com.teldarix.stravazpot.stream.model.Stream;
import com.teldarix.stravazpot.stream.model.StreamType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

/**
 * The streams of an activity or a segment, for the chosen types. Types the server does not know
 * are left out of the result.
 */
public class GetStreamsRequest {

    /** Makes the call for the comma-joined keys. */
    public interface Source {
        Call<Map<String, Stream>> call(String keys);
    }

    public final Source source;
    public final StreamAPI api;
    /**
     * Empty by default. Execute then sends an empty keys string, and what comes back is up to the
     * server.
     */
    public StreamType[] types = new StreamType[0];

    public GetStreamsRequest(Source source, StreamAPI api) {
        this.source = source;
        this.api = api;
    }

    public GetStreamsRequest forTypes(StreamType... types) {
        this.types = types;
        return this;
    }

    public List<Stream> execute() {
        // Joins the raw keys with commas but no spaces. For example, forTypes(TIME, LATLNG) gives
        // "time,latlng". A type given twice is sent twice.
        StringBuilder keys = new StringBuilder();
        for (StreamType t : types) {
            if (keys.length() > 0)
                keys.append(',');
            keys.append(t.rawValue);
        }
        Map<String, Stream> byType = api.execute(source.call(keys.toString()));
        List<Stream> streams = new ArrayList<>();
        // A null map gives an empty list rather than null.
        if (byType != null) {
            for (Map.Entry<String, Stream> e : byType.entrySet()) {
                // Keys with no StreamType, and null values, are skipped. The list follows the
                // map's order, not the order given to forTypes.
                StreamType type = StreamType.fromRawValue(e.getKey());
                if (type == null || e.getValue() == null)
                    continue;
                // The type field is transient and so never filled from JSON. It is set here from
                // the map key.
                e.getValue().type = type;
                streams.add(e.getValue());
            }
        }
        return streams;
    }
}
