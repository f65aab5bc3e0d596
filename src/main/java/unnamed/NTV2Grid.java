package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An NTv2 grid shift file held in memory: the overview header, then its sub grids, nested by
 * parent name. Shifts are looked up in the deepest sub grid holding the point.
 */
public class NTV2Grid {
    private static final int HEADER_RECORDS = 11;

    private Ntv2SubGrid[] topLevel = new Ntv2SubGrid[0];
    /** Seconds per unit of the file's values (GS_TYPE SECONDS, MINUTES or DEGREES). */
    private double unitSeconds = 1;

    /**
     * Reads the whole file. The byte order is taken from the first record, whose value (11
     * records) reads right in only one of the two orders.
     */
    public void load(InputStream in, boolean loadAccuracy) throws IOException {
        byte[] label = new byte[8];
        byte[] value = new byte[8];
        boolean bigEndian = true;
        int numSubGrids = 0;
        for (int i = 0; i < HEADER_RECORDS; i++) {
            ByteConverter.readFully(in, label);
            ByteConverter.readFully(in, value);
            String key = new String(label, "UTF-8").trim();
            if (i == 0) {
                bigEndian = ByteConverter.readIntBigEndian(value, 0) == HEADER_RECORDS;
            } else if ("NUM_FILE".equals(key)) {
                numSubGrids = ByteConverter.readInt(value, bigEndian);
            } else if ("GS_TYPE".equals(key)) {
                String type = new String(value, "UTF-8").trim().toUpperCase();
                unitSeconds = type.startsWith("MIN") ? 60 : type.startsWith("DEG") ? 3600 : 1;
            }
        }
        // The sub grid reader passes its byte-order flag on as the big-endian one.
        List<Ntv2SubGrid> all = new ArrayList<>();
        HashMap<String, List<Ntv2SubGrid>> children = new HashMap<>();
        for (int i = 0; i < numSubGrids; i++) {
            Ntv2SubGrid sub = new Ntv2SubGrid(in, bigEndian, loadAccuracy);
            all.add(sub);
            List<Ntv2SubGrid> siblings = children.get(sub.getParentName().toUpperCase());
            if (siblings == null) {
                children.put(sub.getParentName().toUpperCase(), siblings = new ArrayList<>());
            }
            siblings.add(sub);
        }
        List<Ntv2SubGrid> top = new ArrayList<>();
        for (Ntv2SubGrid sub : all) {
            if ("NONE".equalsIgnoreCase(sub.getParentName())) {
                top.add(sub);
            }
            List<Ntv2SubGrid> kids = children.get(sub.getSubGridName().toUpperCase());
            if (kids != null) {
                sub.setSubGrids(kids.toArray(new Ntv2SubGrid[0]));
            }
        }
        topLevel = top.toArray(new Ntv2SubGrid[0]);
    }

    /** Replaces gs with the shift (degrees) from the file's source datum to its target datum. */
    public void forward(GridShift gs) throws IOException {
        double[] shift = shiftAt(gs.getLatitude(), gs.getLongitude());
        gs.setLatitude(shift[0]);
        gs.setLongitude(shift[1]);
    }

    /**
     * Replaces gs with the shift (degrees) back from the target datum to the source datum: the
     * point whose forward shift lands on gs, found by iteration, less gs.
     */
    public void inverse(GridShift gs) throws IOException {
        double lat = gs.getLatitude();
        double lon = gs.getLongitude();
        double[] shift = {0, 0};
        for (int i = 0; i < 4; i++) {
            shift = shiftAt(lat - shift[0], lon - shift[1]);
        }
        gs.setLatitude(-shift[0]);
        gs.setLongitude(-shift[1]);
    }

    /** {latitude shift, longitude shift} in degrees; IOException where no sub grid holds the point. */
    private double[] shiftAt(double latDeg, double lonDeg) throws IOException {
        double lat = latDeg * 3600 / unitSeconds;
        double lonWest = -lonDeg * 3600 / unitSeconds;
        for (Ntv2SubGrid grid : topLevel) {
            Ntv2SubGrid sub = grid.findSubGrid(lonWest, lat);
            if (sub != null) {
                ShiftCoordinate c = new ShiftCoordinate(lat, lonWest);
                sub.applyShift(c);
                return new double[]{c.getLatShift() * unitSeconds / 3600, -c.getLonShift() * unitSeconds / 3600};
            }
        }
        throw new IOException("Point outside the NTv2 grid: " + latDeg + ", " + lonDeg);
    }
}
