// NMEA parser (com.github.petr_s.nmea): small working replacement; reads GGA, RMC, GSA and GSV sentences.
package com.github.petr_s.nmea;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import unnamed.Constellation;
import unnamed.Satellite;

/**
 * Parses NMEA 0183 sentences one at a time ({@link #o(String)}). Sentences with a wrong checksum are
 * dropped. GGA and RMC of the same time make one position, reported when both have come or the
 * time moves on; GSA gives the fix type, the DOPs and which satellites are used; each complete GSV
 * group updates the satellites in view, which are then reported for all systems together.
 */
public class c {

    /**
     * GSA fix type: code and name.
     */
    public enum c_2 {
        NONE(1, "No fix"), FIX_2D(2, "2D"), FIX_3D(3, "3D");

        public final int a;
        public final String b;

        c_2(int code, String label) {
            this.a = code;
            this.b = label;
        }

        public static c_2 of(int code) {
            return code == 3 ? FIX_3D : code == 2 ? FIX_2D : NONE;
        }
    }

    /** How long a system's satellites stay in the report after its last GSV group. */
    public static final long GROUP_TIMEOUT_MS = 5000;
    public static final double KNOTS_TO_MS = 0.514444;
    /** Rough range error of one satellite, in metres, to turn HDOP into an accuracy. */
    public static final float UERE_M = 5f;

    public final a handler;
    public boolean reportSentences;

    // The position being gathered for the current fix time.
    public String fixTime;
    public boolean hasGga, hasRmc, emitted;
    public double lat, lon, altitude, geoidSeparation, speed = -1, bearing = -1;
    public boolean hasAltitude;
    public int quality, satellitesUsed;
    public boolean rmcValid;
    /** Last RMC date as ddmmyy; GGA alone carries no date. */
    public String date;

    public c_2 fixType = c_2.NONE;
    public float pdop, hdop, vdop;
    public final Set<String> used = new HashSet<>();
    public final Map<String, List<Satellite>> groups = new LinkedHashMap<>();
    public final Map<String, Long> groupTimes = new HashMap<>();
    public final Map<String, List<Satellite>> pendingGroups = new HashMap<>();

    public c(a handler) {
        this.handler = handler;
    }

    /** Whether each sentence read is passed on to the receiver. */
    public void q(boolean report) {
        reportSentences = report;
    }

    /** Reads one sentence. */
    public void o(String sentence) {
        if (sentence == null)
            return;
        String s = sentence.trim();
        if (s.length() < 6 || (s.charAt(0) != '$' && s.charAt(0) != '!'))
            return;
        String body;
        int star = s.indexOf('*');
        if (star >= 0) {
            body = s.substring(1, star);
            if (star + 3 <= s.length()) {
                int sum = 0;
                for (int i = 0; i < body.length(); i++)
                    sum ^= body.charAt(i);
                try {
                    if (Integer.parseInt(s.substring(star + 1, star + 3), 16) != sum)
                        return;
                } catch (NumberFormatException e) {
                    return;
                }
            }
        } else {
            body = s.substring(1);
        }
        if (reportSentences)
            handler.c(s);
        String[] f = body.split(",", -1);
        if (f[0].length() < 5 || f[0].charAt(0) == 'P')
            return;
        String talker = f[0].substring(0, 2);
        String type = f[0].substring(f[0].length() - 3);
        try {
            switch (type) {
                case "GGA":
                    gga(f);
                    break;
                case "RMC":
                    rmc(f);
                    break;
                case "GSA":
                    gsa(talker, f);
                    break;
                case "GSV":
                    gsv(talker, f);
                    break;
                default:
                    break;
            }
        } catch (RuntimeException ignored) {
            // A malformed sentence is skipped.
        }
    }

    public void gga(String[] f) {
        startFix(f[1]);
        hasGga = true;
        quality = parseInt(f[6], 0);
        satellitesUsed = parseInt(f[7], 0);
        float h = (float) parseDouble(f[8], 0);
        if (h > 0)
            hdop = h;
        if (!f[2].isEmpty() && !f[4].isEmpty()) {
            lat = coordinate(f[2], f[3]);
            lon = coordinate(f[4], f[5]);
        }
        hasAltitude = !f[9].isEmpty();
        altitude = parseDouble(f[9], 0);
        geoidSeparation = parseDouble(f[11], 0);
        if (hasRmc)
            emit();
    }

    public void rmc(String[] f) {
        startFix(f[1]);
        hasRmc = true;
        rmcValid = "A".equals(f[2]) && !(f.length > 12 && "N".equals(f[12]));
        if (!f[3].isEmpty() && !f[5].isEmpty() && !hasGga) {
            lat = coordinate(f[3], f[4]);
            lon = coordinate(f[5], f[6]);
        }
        speed = f[7].isEmpty() ? -1 : parseDouble(f[7], 0) * KNOTS_TO_MS;
        bearing = f[8].isEmpty() ? -1 : parseDouble(f[8], 0);
        if (f[9].length() == 6)
            date = f[9];
        if (hasGga)
            emit();
    }

    /**
     * A new fix time reports the position gathered for the previous one, if not yet reported, and
     * starts over.
     */
    public void startFix(String time) {
        if (time.equals(fixTime))
            return;
        if ((hasGga || hasRmc) && !emitted)
            emit();
        fixTime = time;
        hasGga = hasRmc = emitted = hasAltitude = false;
        speed = bearing = -1;
        quality = satellitesUsed = 0;
        rmcValid = false;
        used.clear();
    }

    public void emit() {
        emitted = true;
        MyLocation location = new MyLocation("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.fixQuality = hasGga ? quality : (rmcValid ? 1 : 0);
        location.satellitesUsed = satellitesUsed;
        location.geoidSeparation = geoidSeparation;
        if (hasAltitude)
            location.setAltitude(altitude + geoidSeparation);
        if (speed >= 0)
            location.setSpeed((float) speed);
        if (bearing >= 0)
            location.setBearing((float) bearing);
        if (hdop > 0)
            location.setAccuracy(hdop * UERE_M);
        location.setTime(utcMillis(fixTime, date));
        Bundle extras = new Bundle();
        extras.putInt("satellites", satellitesUsed);
        location.setExtras(extras);
        handler.b(location);
    }

    public void gsa(String talker, String[] f) {
        fixType = c_2.of(parseInt(f[2], 1));
        pdop = (float) parseDouble(f[15], 0);
        hdop = (float) parseDouble(f[16], hdop);
        vdop = (float) parseDouble(f[17], 0);
        int systemId = f.length > 18 ? parseInt(f[18], 0) : 0;
        for (int i = 3; i <= 14; i++) {
            if (f[i].isEmpty())
                continue;
            int prn = parseInt(f[i], 0);
            Constellation system = systemId > 0 ? systemOfId(systemId, prn) : systemOf(talker, prn);
            used.add(system.name() + prn);
        }
    }

    public void gsv(String talker, String[] f) {
        int total = parseInt(f[1], 1);
        int number = parseInt(f[2], 1);
        boolean hasSignal = (f.length - 4) % 4 == 1;
        String signal = hasSignal ? f[f.length - 1] : "";
        String key = talker + signal;
        if (number == 1)
            pendingGroups.put(key, new ArrayList<>());
        List<Satellite> group = pendingGroups.get(key);
        if (group == null)
            return;
        int end = hasSignal ? f.length - 1 : f.length;
        for (int i = 4; i + 2 < end; i += 4) {
            if (f[i].isEmpty())
                continue;
            int prn = parseInt(f[i], 0);
            group.add(new Satellite(prn, systemOf(talker, prn), (float) parseDouble(f[i + 1], 0),
                    (float) parseDouble(f[i + 2], 0), (float) parseDouble(i + 3 < end ? f[i + 3] : "", 0)));
        }
        if (number == total) {
            pendingGroups.remove(key);
            groups.put(key, group);
            groupTimes.put(key, System.currentTimeMillis());
            reportSatellites();
        }
    }

    /**
     * Joins the latest group of every system (a second band of the same satellite becomes its
     * second SNR) and reports them.
     */
    public void reportSatellites() {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, Long>> it = groupTimes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> e = it.next();
            if (now - e.getValue() > GROUP_TIMEOUT_MS) {
                groups.remove(e.getKey());
                it.remove();
            }
        }
        Map<String, Satellite> all = new LinkedHashMap<>();
        for (List<Satellite> group : groups.values()) {
            for (Satellite sat : group) {
                String id = sat.constellation.name() + sat.id;
                Satellite first = all.get(id);
                if (first == null) {
                    sat.usedInFix = used.contains(id);
                    all.put(id, sat);
                } else if (!first.hasSecondSignal()) {
                    first.secondSnr = sat.snr;
                }
            }
        }
        List<Satellite> list = new ArrayList<>(all.values());
        int inUse = 0;
        for (Satellite sat : list)
            if (sat.usedInFix)
                inUse++;
        handler.a(list, hdop, vdop, pdop, fixType, inUse);
    }

    /**
     * The system of a satellite number, from the talker (GP GPS, GL GLONASS, GA Galileo, GB/BD
     * BeiDou, GQ QZSS, GI NavIC) or, for GP/GN, from the NMEA number ranges.
     */
    public static Constellation systemOf(String talker, int prn) {
        switch (talker) {
            case "GL":
                return Constellation.GLONASS;
            case "GA":
                return Constellation.GALILEO;
            case "GB":
            case "BD":
                return Constellation.BEIDOU;
            case "GQ":
                return Constellation.QZSS;
            case "GI":
                return Constellation.IRNSS;
            default:
                if (prn >= 1 && prn <= 32)
                    return Constellation.NAVSTAR;
                if (prn >= 33 && prn <= 64)
                    return Constellation.SBAS;
                if (prn >= 65 && prn <= 96)
                    return Constellation.GLONASS;
                if (prn >= 193 && prn <= 200)
                    return Constellation.QZSS;
                if (prn >= 201 && prn <= 263)
                    return Constellation.BEIDOU;
                if (prn >= 301 && prn <= 336)
                    return Constellation.GALILEO;
                return "GP".equals(talker) ? Constellation.NAVSTAR : Constellation.UNKNOWN;
        }
    }

    /** The system of a GSA system id (NMEA 4.11: 1 GPS, 2 GLONASS, 3 Galileo, 4 BeiDou, 5 QZSS, 6 NavIC). */
    public static Constellation systemOfId(int systemId, int prn) {
        switch (systemId) {
            case 1:
                return prn >= 33 && prn <= 64 ? Constellation.SBAS : Constellation.NAVSTAR;
            case 2:
                return Constellation.GLONASS;
            case 3:
                return Constellation.GALILEO;
            case 4:
                return Constellation.BEIDOU;
            case 5:
                return Constellation.QZSS;
            case 6:
                return Constellation.IRNSS;
            default:
                return Constellation.UNKNOWN;
        }
    }

    /** ddmm.mmmm (or dddmm.mmmm) and a hemisphere letter to signed degrees. */
    public static double coordinate(String value, String hemisphere) {
        int dot = value.indexOf('.');
        int degDigits = (dot < 0 ? value.length() : dot) - 2;
        double degrees = Integer.parseInt(value.substring(0, degDigits));
        double minutes = Double.parseDouble(value.substring(degDigits));
        double result = degrees + minutes / 60.0;
        return "S".equals(hemisphere) || "W".equals(hemisphere) ? -result : result;
    }

    /**
     * UTC time in ms of hhmmss.ss on the date ddmmyy; without a date, on today's UTC date.
     */
    public static long utcMillis(String time, String date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (date != null) {
            int yy = Integer.parseInt(date.substring(4, 6));
            // Two-digit years: 80-99 are 1980-1999, the rest 2000-2079.
            cal.set(Calendar.YEAR, yy >= 80 ? 1900 + yy : 2000 + yy);
            cal.set(Calendar.MONTH, Integer.parseInt(date.substring(2, 4)) - 1);
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(0, 2)));
        }
        if (time != null && time.length() >= 6) {
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
            cal.set(Calendar.MINUTE, Integer.parseInt(time.substring(2, 4)));
            cal.set(Calendar.SECOND, Integer.parseInt(time.substring(4, 6)));
            int ms = 0;
            if (time.length() > 7 && time.charAt(6) == '.')
                ms = (int) Math.round(Double.parseDouble("0" + time.substring(6)) * 1000);
            cal.set(Calendar.MILLISECOND, ms);
        }
        return cal.getTimeInMillis();
    }

    public static int parseInt(String s, int fallback) {
        try {
            return s.isEmpty() ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static double parseDouble(String s, double fallback) {
        try {
            return s.isEmpty() ? fallback : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
