// Garmin .img reader (org.free.garminimg): small working replacement; one map tile of an .img (its TRE, RGN and LBL sub-files).
package org.free.garminimg;

import org.free.garminimg.utils.MapListener;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one map: TRE gives the bounds, the levels (detail steps, each with its coordinate
 * resolution) and the subdivisions (areas, each with a centre, a size and where its objects are in
 * RGN); RGN holds the points, lines and areas as deltas from the centre; LBL holds their names.
 * Maps in the NT format, or locked, are not read.
 */
public class ImgMap {

    /** A detail level: its zoom number, bits per coordinate and its subdivisions. */
    public static class Level {
        public int zoom;
        public int bits;
        public boolean inherited;
        public final List<Subdivision> subdivisions = new ArrayList<>();
    }

    public static class Subdivision {
        public int rgnOffset;
        public int rgnEnd;
        public int types;
        public int lon;
        public int lat;
        public int halfWidth;
        public int halfHeight;
    }

    public static final int HAS_POINTS = 0x10;
    public static final int HAS_INDEXED_POINTS = 0x20;
    public static final int HAS_LINES = 0x40;
    public static final int HAS_POLYGONS = 0x80;

    public final String name;
    public final ImgContext context;
    public final ImgSubFile tre;
    public final ImgSubFile rgn;
    public final ImgSubFile lbl;
    public int north, east, south, west;
    public final List<Level> levels = new ArrayList<>();
    public long rgnDataOffset;
    public long lblDataOffset;
    public int lblMultiplier;
    public int lblEncoding = 6;
    public long poiOffset;
    public int poiMultiplier;
    public Charset charset = StandardCharsets.ISO_8859_1;
    /** False reads no names. */
    public boolean readLabels = true;

    public ImgMap(String name, ImgFileBag bag, ImgContext context) throws IOException {
        this.name = name;
        this.context = context;
        tre = new ImgSubFile(name, "TRE", 0, 0, 0, bag);
        rgn = new ImgSubFile(name, "RGN", 0, 0, 0, bag);
        lbl = bag.getEntry(name, "LBL") != null ? new ImgSubFile(name, "LBL", 0, 0, 0, bag) : null;
        readTre();
        readRgnHeader();
        if (lbl != null)
            readLblHeader();
    }

    public void readTre() throws IOException {
        ImgSubFile.FileContext c = new ImgSubFile.FileContext();
        tre.superInit(c);
        if (tre.locked)
            throw new IOException("Map " + name + " is locked");
        tre.seek(0x15, c);
        north = tre.readInt24(c);
        east = tre.readInt24(c);
        south = tre.readInt24(c);
        west = tre.readInt24(c);
        long levelsOffset = tre.readUInt32(c);
        long levelsSize = tre.readUInt32(c);
        long subdivOffset = tre.readUInt32(c);
        tre.readUInt32(c);
        tre.seek(levelsOffset, c);
        for (int i = 0; i < levelsSize / 4; i++) {
            Level level = new Level();
            int z = tre.readByte(c);
            level.zoom = z & 0x0f;
            level.inherited = (z & 0x80) != 0;
            level.bits = tre.readByte(c);
            int count = tre.readInt16(c);
            for (int s = 0; s < count; s++)
                level.subdivisions.add(new Subdivision());
            levels.add(level);
        }
        tre.seek(subdivOffset, c);
        List<Subdivision> all = new ArrayList<>();
        for (int i = 0; i < levels.size(); i++) {
            boolean last = i == levels.size() - 1;
            for (Subdivision s : levels.get(i).subdivisions) {
                s.rgnOffset = tre.readUInt24(c);
                s.types = tre.readByte(c);
                s.lon = tre.readInt24(c);
                s.lat = tre.readInt24(c);
                s.halfWidth = tre.readInt16(c) & 0x7fff;
                s.halfHeight = tre.readInt16(c) & 0x7fff;
                if (!last)
                    tre.readInt16(c);
                all.add(s);
            }
        }
        // Each subdivision's objects end where the next one's begin.
        ImgSubFile.FileContext r = new ImgSubFile.FileContext();
        rgn.seek(0x19, r);
        int rgnSize = (int) rgn.readUInt32(r);
        for (int i = 0; i < all.size(); i++)
            all.get(i).rgnEnd = i + 1 < all.size() ? all.get(i + 1).rgnOffset : rgnSize;
    }

    public void readRgnHeader() throws IOException {
        ImgSubFile.FileContext c = new ImgSubFile.FileContext();
        rgn.superInit(c);
        rgn.seek(0x15, c);
        rgnDataOffset = rgn.readUInt32(c);
    }

    public void readLblHeader() throws IOException {
        ImgSubFile.FileContext c = new ImgSubFile.FileContext();
        lbl.superInit(c);
        lbl.seek(0x15, c);
        lblDataOffset = lbl.readUInt32(c);
        lbl.readUInt32(c);
        lblMultiplier = lbl.readByte(c);
        lblEncoding = lbl.readByte(c);
        if (lbl.headerLength >= 0x61) {
            lbl.seek(0x57, c);
            poiOffset = lbl.readUInt32(c);
            lbl.readUInt32(c);
            poiMultiplier = lbl.readByte(c);
        }
        if (lbl.headerLength >= 0xAC) {
            lbl.seek(0xAA, c);
            int codepage = lbl.readInt16(c);
            try {
                if (codepage == 65001)
                    charset = StandardCharsets.UTF_8;
                else if (codepage > 0)
                    charset = Charset.forName("windows-" + codepage);
            } catch (RuntimeException ignored) {
                // Unknown code page: Latin-1 is kept.
            }
        }
        if (lblEncoding == 10)
            charset = StandardCharsets.UTF_8;
    }

    /**
     * The level to draw at the given Garmin units per pixel: the coarsest whose resolution is
     * still fine enough, else the most detailed.
     */
    public Level chooseLevel(int unitsPerPixel) {
        int wantedBits = 24 - (31 - Integer.numberOfLeadingZeros(Math.max(1, unitsPerPixel)));
        Level best = null;
        for (Level level : levels) {
            if (level.subdivisions.isEmpty())
                continue;
            if (level.bits >= wantedBits && (best == null || level.bits < best.bits))
                best = level;
        }
        if (best == null) {
            for (Level level : levels)
                if (!level.subdivisions.isEmpty() && (best == null || level.bits > best.bits))
                    best = level;
        }
        return best;
    }

    public boolean intersects(int minLon, int maxLon, int minLat, int maxLat) {
        return !(east < minLon || west > maxLon || north < minLat || south > maxLat);
    }

    /**
     * Sends the objects of the chosen level inside the area to the listener.
     */
    public void read(int minLon, int maxLon, int minLat, int maxLat, int unitsPerPixel, MapListener listener, boolean pointLabels, boolean lineLabels, boolean polygonLabels) throws IOException {
        Level level = chooseLevel(unitsPerPixel);
        if (level == null)
            return;
        pointLabels &= readLabels;
        lineLabels &= readLabels;
        polygonLabels &= readLabels;
        int shift = 24 - level.bits;
        for (Subdivision s : level.subdivisions) {
            int hw = s.halfWidth << shift, hh = s.halfHeight << shift;
            if (s.lon + hw < minLon || s.lon - hw > maxLon || s.lat + hh < minLat || s.lat - hh > maxLat)
                continue;
            readSubdivision(s, shift, listener, pointLabels, lineLabels, polygonLabels);
        }
    }

    public void readSubdivision(Subdivision s, int shift, MapListener listener, boolean pointLabels, boolean lineLabels, boolean polygonLabels) throws IOException {
        int[] kinds = {HAS_POINTS, HAS_INDEXED_POINTS, HAS_LINES, HAS_POLYGONS};
        List<Integer> present = new ArrayList<>();
        for (int k : kinds)
            if ((s.types & k) != 0)
                present.add(k);
        if (present.isEmpty() || s.rgnEnd <= s.rgnOffset)
            return;
        long base = rgnDataOffset + s.rgnOffset;
        ImgSubFile.FileContext c = new ImgSubFile.FileContext();
        rgn.seek(base, c);
        long[] starts = new long[present.size()];
        long[] ends = new long[present.size()];
        starts[0] = base + (present.size() - 1) * 2L;
        for (int i = 1; i < present.size(); i++)
            starts[i] = base + rgn.readInt16(c);
        for (int i = 0; i < present.size(); i++)
            ends[i] = i + 1 < present.size() ? starts[i + 1] : rgnDataOffset + s.rgnEnd;
        for (int i = 0; i < present.size(); i++) {
            int kind = present.get(i);
            if (kind == HAS_POINTS || kind == HAS_INDEXED_POINTS)
                readPoints(s, shift, starts[i], ends[i], listener, pointLabels);
            else
                readPolys(s, shift, starts[i], ends[i], kind == HAS_POLYGONS, listener, kind == HAS_POLYGONS ? polygonLabels : lineLabels);
        }
    }

    public void readPoints(Subdivision s, int shift, long start, long end, MapListener listener, boolean labels) throws IOException {
        ImgSubFile.FileContext c = new ImgSubFile.FileContext();
        rgn.seek(start, c);
        while (c.position + 8 <= end) {
            int type = rgn.readByte(c);
            int info = rgn.readUInt24(c);
            int lon = s.lon + (rgn.readSInt16(c) << shift);
            int lat = s.lat + (rgn.readSInt16(c) << shift);
            int subType = (info & 0x800000) != 0 ? rgn.readByte(c) : 0;
            String label = null;
            if (labels && lbl != null) {
                int offset = info & 0x3fffff;
                label = (info & 0x400000) != 0 ? poiLabel(offset) : label(offset);
            }
            listener.addPoint(type, subType, lon, lat, label);
        }
    }

    public void readPolys(Subdivision s, int shift, long start, long end, boolean polygon, MapListener listener, boolean labels) throws IOException {
        ImgSubFile.FileContext c = new ImgSubFile.FileContext();
        rgn.seek(start, c);
        while (c.position + 10 <= end) {
            int typeByte = rgn.readByte(c);
            int info = rgn.readUInt24(c);
            int lon = s.lon + (rgn.readSInt16(c) << shift);
            int lat = s.lat + (rgn.readSInt16(c) << shift);
            boolean twoByteLength = (typeByte & 0x80) != 0;
            int type = polygon ? typeByte & 0x7f : typeByte & 0x3f;
            int bitLength = twoByteLength ? rgn.readInt16(c) : rgn.readByte(c);
            int bases = rgn.readByte(c);
            byte[] stream = rgn.readBytes(bitLength, c);
            boolean extraBit = (info & 0x400000) != 0;
            List<int[]> points = decode(stream, bases & 0x0f, bases >> 4, extraBit, lon, lat, shift);
            String label = null;
            if (labels && lbl != null && (info & 0x800000) == 0)
                label = label(info & 0x3fffff);
            if (label != null && !polygon && type >= 0x20 && type <= 0x25)
                label = elevation(label);
            int n = points.size();
            int[] lons = new int[n], lats = new int[n];
            for (int i = 0; i < n; i++) {
                lons[i] = points.get(i)[0];
                lats[i] = points.get(i)[1];
            }
            if (n >= 2)
                listener.addPoly(type, polygon, lons, lats, n, label);
        }
    }

    /** Bits one delta takes for a base value (before any sign bit). */
    public static int bitsFor(int base) {
        return base <= 9 ? base + 2 : 2 * base - 7;
    }

    /**
     * Decodes a line's bit stream: sign information for x and y, then one (dx, dy) per point,
     * each followed by an extra bit when the line has them.
     */
    public static List<int[]> decode(byte[] stream, int xBase, int yBase, boolean extraBit, int lon, int lat, int shift) {
        BitReader bits = new BitReader(stream);
        List<int[]> points = new ArrayList<>();
        points.add(new int[]{lon, lat});
        boolean xSame = bits.get(1) == 1;
        boolean xNeg = xSame && bits.get(1) == 1;
        boolean ySame = bits.get(1) == 1;
        boolean yNeg = ySame && bits.get(1) == 1;
        if (extraBit)
            bits.get(1);
        int xBits = bitsFor(xBase) + (xSame ? 0 : 1);
        int yBits = bitsFor(yBase) + (ySame ? 0 : 1);
        int perPoint = xBits + yBits + (extraBit ? 1 : 0);
        int x = lon, y = lat;
        while (bits.remaining() >= perPoint) {
            int dx = read(bits, xBits, xSame, xNeg);
            int dy = read(bits, yBits, ySame, yNeg);
            if (extraBit)
                bits.get(1);
            // The last byte is padded with zeros, which can read as a point with no move.
            if (dx == 0 && dy == 0 && bits.remaining() < 8)
                break;
            x += dx << shift;
            y += dy << shift;
            points.add(new int[]{x, y});
        }
        return points;
    }

    public static int read(BitReader bits, int count, boolean same, boolean negative) {
        int v = bits.get(count);
        if (same)
            return negative ? -v : v;
        int sign = 1 << (count - 1);
        return (v & sign) != 0 ? v - (sign << 1) : v;
    }

    /** Reads a stream of bits, lowest bit of each byte first. */
    public static class BitReader {
        public final byte[] data;
        public int position;

        public BitReader(byte[] data) {
            this.data = data;
        }

        public int remaining() {
            return data.length * 8 - position;
        }

        public int get(int count) {
            int v = 0;
            for (int i = 0; i < count && position < data.length * 8; i++, position++)
                if ((data[position >> 3] & (1 << (position & 7))) != 0)
                    v |= 1 << i;
            return v;
        }
    }

    /** A contour line's height, turned into the wanted unit; other text is kept. */
    public String elevation(String label) {
        try {
            return String.valueOf(Math.round(Double.parseDouble(label) * context.elevationScale));
        } catch (NumberFormatException e) {
            return label;
        }
    }

    public String poiLabel(int poiIndex) throws IOException {
        if (poiOffset == 0)
            return null;
        ImgSubFile.FileContext c = new ImgSubFile.FileContext();
        lbl.seek(poiOffset + ((long) poiIndex << poiMultiplier), c);
        return label(lbl.readUInt24(c) & 0x3fffff);
    }

    /** The label at an offset of the label data (null when there is none). */
    public String label(int offset) throws IOException {
        if (offset == 0 || lbl == null)
            return null;
        ImgSubFile.FileContext c = new ImgSubFile.FileContext();
        lbl.seek(lblDataOffset + ((long) offset << lblMultiplier), c);
        String text = lblEncoding == 6 ? sixBit(c) : bytes(c);
        text = text.replaceAll("[\\x00-\\x1f]", " ").trim();
        return text.isEmpty() ? null : text;
    }

    public String bytes(ImgSubFile.FileContext c) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < 256; i++) {
            int b = lbl.readByte(c);
            if (b == 0)
                break;
            out.write(b);
        }
        return new String(out.toByteArray(), charset);
    }

    public static final String SIX_BIT = " ABCDEFGHIJKLMNOPQRSTUVWXYZ~~~~~0123456789~~~~~~";
    public static final String SIX_BIT_SYMBOLS = "@!\"#$%&'()*+,-./~~~~~~~~~~:;<=>?~~~~~~~~~~~[\\]^_";

    /** Six-bit labels: four characters in three bytes; a value of 0x30 or more ends the text. */
    public String sixBit(ImgSubFile.FileContext c) throws IOException {
        StringBuilder sb = new StringBuilder();
        boolean symbol = false, lower = false;
        for (int group = 0; group < 64; group++) {
            int b = (lbl.readByte(c) << 16) | (lbl.readByte(c) << 8) | lbl.readByte(c);
            for (int i = 3; i >= 0; i--) {
                int v = (b >> (6 * i)) & 0x3f;
                if (v >= 0x30)
                    return sb.toString();
                if (symbol) {
                    sb.append(SIX_BIT_SYMBOLS.charAt(v));
                    symbol = false;
                } else if (v == 0x1c) {
                    symbol = true;
                } else if (v == 0x1b) {
                    lower = true;
                } else if (v > 0x1c && v < 0x20) {
                    sb.append(' ');
                } else {
                    char ch = SIX_BIT.charAt(v);
                    sb.append(lower ? Character.toLowerCase(ch) : ch);
                    lower = false;
                }
            }
        }
        return sb.toString();
    }
}
