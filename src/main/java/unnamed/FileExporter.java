/*
 * Builds a FIT activity file in memory and writes it out: exportFit makes the file name, writes
 * the bytes from toFitBytes and shows the user any failure. toFitBytes writes each definition
 * message before the data messages that use its local type, walks the segments once while summing
 * time and distance for the laps, session and activity, then puts the header with its CRC in front
 * and the whole-file CRC behind. The u8, u16, u32 and s32 helpers write little-endian values.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes a track as a FIT activity file: file_id, one record per point, then one lap and one
 * session per non-empty segment and a closing activity message. The compressed form writes a
 * record whose time is less than 32 s after the previous timestamp with a compressed timestamp
 * header instead of its own timestamp field.
 */
public abstract class FileExporter {
    /** Seconds between the Unix epoch and the FIT epoch (1989-12-31T00:00:00Z). */
    public static final long FIT_EPOCH_OFFSET = 631065600L;
    /**
     * Degrees to semicircles: 45 degrees times 2^31/180 gives 2^29 = 536870912.
     */
    private static final double SEMICIRCLES = Math.pow(2, 31) / 180.0;
    private static final int[] CRC_TABLE = {0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401,
            0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400};

    // local message types
    private static final int FILE_ID = 0, RECORD = 1, LAP = 2, SESSION = 3, ACTIVITY = 4, RECORD_CT = 0;

    /**
     * Writes folder + name + ".fit" (the folder must end with a separator) and records the path on
     * the track. Errors are shown to the user; the result tells whether the file was written.
     */
    public static boolean exportPlainFit(String folder, Track track) {
        return exportFit(folder, track, false);
    }

    /** As exportPlainFit, with compressed timestamp headers on the records. */
    public static boolean exportCompressedFit(String folder, Track track) {
        return exportFit(folder, track, true);
    }

    public static boolean exportFit(String folder, Track track, boolean compressed) {
        String fileName = folder + track.buildFileName(".fit");
        try (OutputStream out = SafFileHelper.openOutputStreamFor(Aplicacion.instance, new File(fileName), false)) {
            out.write(toFitBytes(track, compressed));
            // The path is recorded and the media scan run only after the bytes were written
            // without an exception.
            track.setSourcePath(fileName);
            FileUtils.scanMedia(new File(fileName), Aplicacion.instance);
            return true;
        } catch (Exception ex) {
            // Any exception ends here, so the user sees one error message and the caller gets
            // false; an exception without a message is named FIT.
            String er = ex.getMessage() != null ? ex.getMessage() : "FIT";
            Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.err_write_file, er), 0, 3);
            return false;
        }
    }

    public static byte[] toFitBytes(Track track, boolean compressed) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        long start = -1, end = -1, timer = 0;
        double totalDistance = 0;
        int laps = 0;

        // Each definition row is {field number, size in bytes, base type}; the data written for
        // that local type must follow the same order and sizes.
        define(data, FILE_ID, 0, new int[][]{{0, 1, 0x00}, {1, 2, 0x84}, {2, 2, 0x84}, {3, 4, 0x8C}, {4, 4, 0x86}});
        long created = fitTime(track.getDate() != null ? track.getDate().getTime() : System.currentTimeMillis());
        data.write(FILE_ID);
        u8(data, 4);            // activity file
        u16(data, 255);         // development manufacturer
        u16(data, 0);
        u32(data, 1);
        u32(data, created);

        // The fields follow the per-point write order below: timestamp, latitude, longitude,
        // altitude, heart rate, cadence, distance, speed, power.
        define(data, RECORD, 20, new int[][]{{253, 4, 0x86}, {0, 4, 0x85}, {1, 4, 0x85}, {2, 2, 0x84},
                {3, 1, 0x02}, {4, 1, 0x02}, {5, 4, 0x86}, {6, 2, 0x84}, {7, 2, 0x84}});
        // compressed records take the local type of file_id, which is written once only
        if (compressed) define(data, RECORD_CT, 20, new int[][]{{0, 4, 0x85}, {1, 4, 0x85}, {2, 2, 0x84},
                {3, 1, 0x02}, {4, 1, 0x02}, {5, 4, 0x86}, {6, 2, 0x84}, {7, 2, 0x84}});
        // Last timestamp written, -1 until the first record; it carries over between segments, so
        // compressed headers continue across a segment break.
        long lastTimestamp = -1;
        define(data, LAP, 19, new int[][]{{253, 4, 0x86}, {2, 4, 0x86}, {7, 4, 0x86}, {8, 4, 0x86}, {9, 4, 0x86}, {0, 1, 0x00}, {1, 1, 0x00}});
        for (TrackPath s : track.getSegments()) {
            // An empty segment is skipped before its points are read, so no lap is written and the
            // finally below is not reached.
            if (s.size() == 0) continue;
            try {
                List<TrackPoint2> points = s.readPoints();
                if (points.isEmpty()) continue;
                // Lap start and end are point times in milliseconds, so lapTime below is a
                // millisecond span.
                long lapStart = points.get(0).time, lapEnd = lapStart;
                double lapDistance = 0;
                for (TrackPoint2 p : points) {
                    long ts = fitTime(p.time);
                    // A compressed header is used only when the gap from the previous timestamp is
                    // 0 to 31 s, since the header keeps just the low five bits: last 1000, now
                    // 1010 gives 0x80 | (1010 & 0x1F) = 0x92.
                    if (compressed && lastTimestamp >= 0 && ts >= lastTimestamp && ts - lastTimestamp < 32) {
                        data.write(0x80 | (RECORD_CT << 5) | (int) (ts & 0x1F));
                    } else {
                        data.write(RECORD);
                        u32(data, ts);
                    }
                    lastTimestamp = ts;
                    s32(data, Math.round(p.latitude * SEMICIRCLES));
                    s32(data, Math.round(p.longitude * SEMICIRCLES));
                    // Altitude is offset by 500 m and scaled by 5: 100 m is written as 3000.
                    u16(data, Math.round((p.altitude + 500) * 5));
                    // -1 marks a value the point does not carry; only threshold points fill them,
                    // from slots 0, 1, 3 and 4.
                    float hr = -1, cad = -1, speed = -1, power = -1;
                    if (p instanceof ThresholdPoint) {
                        ThresholdPoint t = (ThresholdPoint) p;
                        hr = t.getThreshold(0);
                        cad = t.getThreshold(1);
                        speed = t.getThreshold(3);
                        power = t.getThreshold(4);
                    }
                    // absent values are written as the FIT "invalid" value of their type
                    u8(data, hr > 0 ? Math.min(254, (int) hr) : 0xFF);
                    u8(data, cad > 0 ? Math.min(254, (int) cad) : 0xFF);
                    // Cumulative distance times 100, taken before this point's own distance is
                    // added, so the first point of the file reads 0.
                    u32(data, Math.round((totalDistance + lapDistance) * 100));
                    u16(data, speed > 0 ? Math.round(speed * 1000) : 0xFFFF);
                    u16(data, power > 0 ? Math.round(power) : 0xFFFF);
                    lapDistance += p.distance;
                    lapEnd = p.time;
                }
                long lapTime = Math.max(0, lapEnd - lapStart);
                data.write(LAP);
                u32(data, fitTime(lapEnd));
                u32(data, fitTime(lapStart));
                u32(data, lapTime);
                u32(data, lapTime);
                u32(data, Math.round(lapDistance * 100));
                u8(data, 9);   // event: lap
                u8(data, 1);   // event type: stop
                if (start < 0) start = lapStart;
                end = lapEnd;
                timer += lapTime;
                totalDistance += lapDistance;
                laps++;
            } finally {
                // Releases the segment's read lock on every way out of the try, including the
                // continue for an empty point list and any exception.
                s.releaseReadLock();
            }
        }
        // With no lap written, start and end both fall back to the track date or now, so the
        // session span is 0.
        if (start < 0) start = end = track.getDate() != null ? track.getDate().getTime() : System.currentTimeMillis();

        define(data, SESSION, 18, new int[][]{{253, 4, 0x86}, {2, 4, 0x86}, {7, 4, 0x86}, {8, 4, 0x86}, {9, 4, 0x86},
                {5, 1, 0x00}, {0, 1, 0x00}, {1, 1, 0x00}, {25, 2, 0x84}, {26, 2, 0x84}});
        data.write(SESSION);
        u32(data, fitTime(end));
        u32(data, fitTime(start));
        // The span from first lap start to last lap end includes gaps between segments, while
        // timer below sums only the lap spans.
        u32(data, end - start);
        u32(data, timer);
        u32(data, Math.round(totalDistance * 100));
        u8(data, 0);   // sport: generic
        u8(data, 8);   // event: session
        u8(data, 1);
        u16(data, 0);
        u16(data, laps);

        define(data, ACTIVITY, 34, new int[][]{{253, 4, 0x86}, {0, 4, 0x86}, {1, 2, 0x84}, {2, 1, 0x00}, {3, 1, 0x00}, {4, 1, 0x00}});
        data.write(ACTIVITY);
        u32(data, fitTime(end));
        u32(data, timer);
        u16(data, 1);
        u8(data, 0);   // manual
        u8(data, 26);  // event: activity
        u8(data, 1);

        byte[] body = data.toByteArray();
        ByteArrayOutputStream file = new ByteArrayOutputStream(body.length + 16);
        // Size 14, protocol, profile, body length and the .FIT tag make 12 bytes, and the header
        // CRC brings it to 14.
        file.write(14);
        file.write(0x20);            // protocol 2.0
        u16(file, 2100);             // profile 21.00
        u32(file, body.length);
        file.write(new byte[]{'.', 'F', 'I', 'T'});
        byte[] header = file.toByteArray();
        u16(file, crc(0, header, header.length));
        file.write(body);
        byte[] all = file.toByteArray();
        // The final CRC covers the header with its CRC and the whole body.
        u16(file, crc(0, all, all.length));
        return file.toByteArray();
    }

    /** Milliseconds since the Unix epoch to seconds since the FIT epoch. */
    public static long fitTime(long millis) {
        // Sub-second parts are dropped: 1000000000000 ms is 1000000000 s, minus 631065600 gives
        // 368934400.
        return millis / 1000L - FIT_EPOCH_OFFSET;
    }

    /**
     * Pass 0 to start or a previous result to continue; each byte goes through the table in two
     * 4-bit steps, low half first.
     */
    public static int crc(int crc, byte[] bytes, int length) {
        for (int i = 0; i < length; i++) {
            int b = bytes[i] & 0xFF;
            int tmp = CRC_TABLE[crc & 0xF];
            crc = (crc >> 4) & 0x0FFF;
            crc = crc ^ tmp ^ CRC_TABLE[b & 0xF];
            tmp = CRC_TABLE[crc & 0xF];
            crc = (crc >> 4) & 0x0FFF;
            crc = crc ^ tmp ^ CRC_TABLE[(b >> 4) & 0xF];
        }
        return crc;
    }

    /** fields: {field number, size, base type}, little-endian. */
    private static void define(ByteArrayOutputStream out, int local, int global, int[][] fields) {
        // 0x40 marks a definition message for the given local type; a reserved byte and the
        // architecture byte 0 follow, which the little-endian writers below match.
        out.write(0x40 | local);
        out.write(0);
        out.write(0);
        u16(out, global);
        out.write(fields.length);
        for (int[] f : fields) {
            out.write(f[0]);
            out.write(f[1]);
            out.write(f[2]);
        }
    }

    private static void u8(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
    }

    private static void u16(ByteArrayOutputStream out, long v) {
        out.write((int) (v & 0xFF));
        out.write((int) ((v >> 8) & 0xFF));
    }

    private static void u32(ByteArrayOutputStream out, long v) {
        u16(out, v & 0xFFFF);
        u16(out, (v >> 16) & 0xFFFF);
    }

    private static void s32(ByteArrayOutputStream out, long v) {
        // Negative values pass through as two's complement: -1 is written as FF FF FF FF.
        u32(out, v);
    }
}
