/*
 * Checks the NTv2 grid-shift reader on a tiny grid file built here in either byte order. grid lays
 * out the overview header, one sub-grid header and nine nodes as 16-byte records. load writes
 * those bytes to a temporary file and opens it with NTV2. assertShift shifts one point forward,
 * compares it with values interpolated by hand from the nodes, then shifts it back and expects the
 * start point. A point outside the grid must give no shift.
 */
package org.obrenix.proj4j.datum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obrenix.proj4j.ProjCoordinate;

public class NTV2Test {
    /**
     * Radians-to-degrees factor; shift takes and gives coordinates in radians.
     */
    private static final double RTD = 180.0 / Math.PI;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One sub grid over 40..41 N, 3..4 W (0.5 degree nodes). Latitude shift = 1 + column seconds,
     * longitude shift (west positive) = 2 + row seconds; columns count westward from 3 W.
     */
    private static byte[] grid(ByteOrder order) {
        // The 11 overview records and 11 sub-grid records of 16 bytes each make 176 bytes apiece,
        // and each node holds four 4-byte floats. The capacity is filled exactly, so array() is
        // the whole file.
        ByteBuffer b = ByteBuffer.allocate(176 + 176 + 9 * 16).order(order);
        // NUM_OREC and NUM_SREC are 11, the number of records written for each header below.
        intRecord(b, "NUM_OREC", 11);
        intRecord(b, "NUM_SREC", 11);
        intRecord(b, "NUM_FILE", 1);
        textRecord(b, "GS_TYPE", "SECONDS");
        textRecord(b, "VERSION", "NTv2.0");
        textRecord(b, "SYSTEM_F", "TEST49");
        textRecord(b, "SYSTEM_T", "TEST2000");
        for (String k : new String[]{"MAJOR_F", "MINOR_F", "MAJOR_T", "MINOR_T"}) {
            doubleRecord(b, k, 6378137);
        }
        textRecord(b, "SUB_NAME", "GRID1");
        textRecord(b, "PARENT", "NONE");
        // An empty value is written by label as eight spaces.
        textRecord(b, "CREATED", "");
        textRecord(b, "UPDATED", "");
        // Bounds are in seconds of arc. Longitudes count positive to the west, so E_LONG is 3°W
        // and W_LONG is 4°W.
        doubleRecord(b, "S_LAT", 40 * 3600);
        doubleRecord(b, "N_LAT", 41 * 3600);
        doubleRecord(b, "E_LONG", 3 * 3600);
        doubleRecord(b, "W_LONG", 4 * 3600);
        // 1800 seconds is half a degree, giving (41 - 40) / 0.5 + 1 = 3 rows and 3 columns, the 9
        // of GS_COUNT.
        doubleRecord(b, "LAT_INC", 1800);
        doubleRecord(b, "LONG_INC", 1800);
        intRecord(b, "GS_COUNT", 9);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Each node holds the latitude shift, the longitude shift and their two
                // accuracies. Row 0 is the southern edge and column 0 the eastern edge at 3°W.
                b.putFloat(1 + col).putFloat(2 + row).putFloat(0.01f).putFloat(0.02f);
            }
        }
        return b.array();
    }

    private static void label(ByteBuffer b, String key) {
        // Pads to eight ASCII bytes. Byte order does not affect single bytes, so only the numbers
        // change between the two files.
        b.put(String.format("%-8s", key).getBytes(StandardCharsets.US_ASCII));
    }

    private static void intRecord(ByteBuffer b, String key, int v) {
        label(b, key);
        // An int value takes 4 bytes plus 4 of padding to fill the 8-byte value slot.
        b.putInt(v).putInt(0);
    }

    private static void doubleRecord(ByteBuffer b, String key, double v) {
        label(b, key);
        b.putDouble(v);
    }

    private static void textRecord(ByteBuffer b, String key, String v) {
        label(b, key);
        // Text values are padded to eight bytes, the same way as the keys.
        label(b, v);
    }

    private NTV2 load(ByteOrder order) throws Exception {
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(grid(order));
        }
        return new NTV2(f.getPath());
    }

    private static void assertShift(NTV2 grid) {
        // 3.25 W, 40.25 N: halfway between the first two columns and rows.
        ProjCoordinate src = new ProjCoordinate(-3.25 / RTD, 40.25 / RTD);
        ProjCoordinate out = new ProjCoordinate();
        assertTrue(grid.shift(true, src, out));
        // Columns 0 and 1 hold latitude shifts of 1 and 2 seconds, so the interpolated shift is
        // 1.5 seconds, added to the latitude.
        assertEquals(40.25 + 1.5 / 3600, out.y * RTD, 1e-9);
        // Rows 0 and 1 hold longitude shifts of 2 and 3 seconds, so the shift is 2.5. Being
        // west-positive, it is subtracted from the east-positive longitude.
        assertEquals(-3.25 - 2.5 / 3600, out.x * RTD, 1e-9);

        ProjCoordinate back = new ProjCoordinate();
        // false asks for the inverse shift, which must return the source point to within 1e-11
        // radians.
        assertTrue(grid.shift(false, out, back));
        assertEquals(src.y, back.y, 1e-11);
        assertEquals(src.x, back.x, 1e-11);
    }

    @Test
    public void shiftsByTheInterpolatedGridValuesAndBack() throws Exception {
        assertShift(load(ByteOrder.BIG_ENDIAN));
    }

    @Test
    public void readsLittleEndianFiles() throws Exception {
        assertShift(load(ByteOrder.LITTLE_ENDIAN));
        // testHeader must also recognise the little-endian header when read from a stream.
        assertTrue(NTV2.testHeader(new ByteArrayInputStream(grid(ByteOrder.LITTLE_ENDIAN))));
    }

    @Test
    public void givesNoShiftOutsideTheGrid() throws Exception {
        // 2°E lies east of the grid's eastern edge at 3°W.
        assertFalse(load(ByteOrder.BIG_ENDIAN).shift(true, new ProjCoordinate(2 / RTD, 40.5 / RTD), new ProjCoordinate()));
    }
}
