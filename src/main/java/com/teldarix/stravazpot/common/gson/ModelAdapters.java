/*
 * Gson adapters that turn the service's raw JSON values into the model types and back;
 * StravaServer.gson registers each one. The numeric units share NumberAdapter, which handles null
 * and reads any number through nextDouble, so each subclass only wraps a double and unwraps its
 * value. Coordinates, dates and tokens have their own read and write. Every read consumes a JSON
 * null and returns null.
 */
package com.teldarix.stravazpot.common.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.teldarix.stravazpot.authenticaton.model.Token;
import com.teldarix.stravazpot.common.model.Coordinates;
import com.teldarix.stravazpot.common.model.Distance;
import com.teldarix.stravazpot.common.model.Percentage;
import com.teldarix.stravazpot.common.model.Speed;
import com.teldarix.stravazpot.common.model.Time;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * How the service's plain JSON values become model types: numbers to units, "[lat, lng]" to
 * Coordinates, ISO-8601 UTC text to Date, a string to Token. Null stays null.
 */
public final class ModelAdapters {

    /**
     * No instances are made; only the static adapters are used.
     */
    private ModelAdapters() {
    }

    /** Reads a number (or numeric text) as a float. */
    abstract static class NumberAdapter<T> extends TypeAdapter<T> {
        /**
         * Wraps the parsed double in the model type; each subclass chooses how to narrow it.
         */
        abstract T of(double value);

        abstract double valueOf(T value);

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            if (value == null)
                out.nullValue();
            else
                out.value(valueOf(value));
        }

        @Override
        public T read(JsonReader in) throws IOException {
            // The null has to be consumed with nextNull, or the reader stays on it and the next
            // read fails.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // nextDouble also accepts a numeric string, so "12.5" reads the same as 12.5.
            return of(in.nextDouble());
        }
    }

    public static final TypeAdapter<Distance> DISTANCE = new NumberAdapter<Distance>() {
        Distance of(double v) {
            // Narrowed to float, so a value like 12345.678901 keeps only about seven significant
            // digits.
            return new Distance((float) v);
        }

        double valueOf(Distance d) {
            return d.getMeters();
        }
    };

    public static final TypeAdapter<Time> TIME = new NumberAdapter<Time>() {
        Time of(double v) {
            // The cast truncates toward zero, so 59.9 seconds becomes 59.
            return new Time((int) v);
        }

        double valueOf(Time t) {
            return t.getSeconds();
        }
    };

    public static final TypeAdapter<Speed> SPEED = new NumberAdapter<Speed>() {
        Speed of(double v) {
            return new Speed((float) v);
        }

        double valueOf(Speed s) {
            return s.getMetersPerSecond();
        }
    };

    public static final TypeAdapter<Percentage> PERCENTAGE = new NumberAdapter<Percentage>() {
        Percentage of(double v) {
            return new Percentage((float) v);
        }

        double valueOf(Percentage p) {
            return p.getValue();
        }
    };

    /** "[lat, lng]"; an empty array (no position) reads as null. */
    public static final TypeAdapter<Coordinates> COORDINATES = new TypeAdapter<Coordinates>() {
        @Override
        public void write(JsonWriter out, Coordinates value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.beginArray().value(value.getLatitude()).value(value.getLongitude()).endArray();
        }

        @Override
        public Coordinates read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            in.beginArray();
            Coordinates result = null;
            // An empty array leaves result null; otherwise the first two numbers are latitude then
            // longitude, so [51.5, -0.12] gives Coordinates(51.5, -0.12).
            if (in.hasNext()) {
                double lat = in.nextDouble();
                double lng = in.nextDouble();
                result = new Coordinates(lat, lng);
            }
            // Any values after the second are skipped so that endArray finds the closing bracket.
            while (in.hasNext())
                in.skipValue();
            in.endArray();
            return result;
        }
    };

    /** "2018-02-16T14:52:54Z"; text that does not parse reads as null. */
    public static final TypeAdapter<Date> DATE = new TypeAdapter<Date>() {
        // A new format is made on each call because SimpleDateFormat is not thread-safe and these
        // adapters are shared statics.
        SimpleDateFormat format() {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // UTC matches the literal trailing Z, so parsing does not depend on the device's own
            // time zone.
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f;
        }

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            if (value == null)
                out.nullValue();
            else
                out.value(format().format(value));
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            try {
                return format().parse(in.nextString());
            } catch (ParseException e) {
                return null;
            }
        }
    };

    public static final TypeAdapter<Token> TOKEN = new TypeAdapter<Token>() {
        @Override
        public void write(JsonWriter out, Token value) throws IOException {
            if (value == null)
                out.nullValue();
            else
                out.value(value.toString());
        }

        @Override
        public Token read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // Any string becomes a Token as it is, with no check of its form; write emits
            // toString, so a round trip gives back the same text.
            return new Token(in.nextString());
        }
    };
}
