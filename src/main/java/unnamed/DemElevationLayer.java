/*
 * Reads elevation rasters that are described by .hdr header files in the configured DEM folder,
 * and serves point elevations, filled elevation grids and rendered map bitmaps from them.
 * loadTileIndex turns each header into a DemTile with byte readers for its sample format and adds
 * the tile's bounds to tileIndex; every lookup then asks that index for the tiles covering a point
 * and prefers the smallest cellWidth. Samples sit in the .DEM file at row * bytesPerRow + column *
 * bytesPerSample, and -9999 marks no data. getElevation and getElevationWithCheck keep one tile
 * and file open across calls in currentTile and currentFile, reopening only when a point leaves
 * that tile, while the grid and bitmap walks hold their own file and a four-row byte cache. When
 * hasOverlap is set, a no-data sample sends the code through the other covering tiles for one with
 * data.
 */
package unnamed;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The value -9999 is the no-data sentinel throughout: every reader returns it for samples at or
 * below the tile's noData, and callers test with <= -9999 or > -9999.
 */
public class DemElevationLayer extends ColorPalette {
    /**
     * Spatial index of all tiles whose .DEM file existed at load time; it is replaced as a whole
     * at the end of loadTileIndex and searched inside synchronized blocks.
     */
    public QueryNode tileIndex;
    /**
     * Tile used by the point queries; selectTile replaces it when a point falls outside its
     * bounds, and sampleFromOtherTiles can swap in an overlapping tile.
     */
    public DemTile currentTile;
    /**
     * Set by loadTileIndex when at least two tiles' rectangles intersect with positive area; only
     * then do callers search other tiles after a no-data sample.
     */
    public boolean hasOverlap;

    /**
     * Builds the index at once, so lookups on a new instance can run without a separate load call.
     */
    public DemElevationLayer() {
        loadTileIndex();
    }

    /**
     * Holds one raster's header values, its derived edges, the data file and the pair of readers
     * that configureReaders picks for its byte order and sample width.
     */
    public static class DemTile {
        /**
         * Stays -9999 when the header has no NODATA line; readers map every sample at or below it
         * to -9999.
         */
        public float noData = -9999f;
        /**
         * west and north come from ULXMAP and ULYMAP and are treated as the outer edges; east and
         * south are derived from them in loadTileIndex.
         */
        public double west, east, north, south;
        public double cellWidth, cellHeight;
        public int cols, rows;
        /**
         * NBITS divided by 8, so 16 gives 2 and 32 gives 4; a missing NBITS leaves 0, which
         * selects the readers that always return 0.
         */
        public int bytesPerSample;
        // bytes per row
        public int cellCount;
        public boolean bigEndian;
        public File demFile;
        /**
         * Reads one sample at the file's current position and moves past it; used by sampleTile,
         * renderPalette and the overlap scans.
         */
        public FileSampleReader fileReader;
        /**
         * Reads one sample from a byte buffer at a given offset; used with the row caches in
         * fillElevationGrid and renderBitmap.
         */
        public ArraySampleReader arrayReader;

        /**
         * Reader for little-endian tiles whose width is neither 2 nor 4 bytes: it returns 0
         * without touching the file, so the position does not advance and no sample is ever seen
         * as no data.
         */
        public static float defaultFileValue(RandomAccessFile file) {
            return 0f;
        }

        public static float defaultArrayValue(byte[] data, int index) {
            return 0f;
        }

        /**
         * Same constant-zero behaviour, chosen for big-endian tiles of unsupported width.
         */
        public static float fallbackFileValue(RandomAccessFile file) {
            return 0f;
        }

        public static float fallbackArrayValue(byte[] data, int index) {
            return 0f;
        }

        /**
         * Big-endian signed 16-bit sample; readShort takes the high byte first.
         */
        public final float readShortSample(RandomAccessFile file) throws IOException {
            float value = file.readShort();
            return value <= noData ? -9999f : value;
        }

        public final float readShortSampleAt(byte[] data, int index) {
            // Example: bytes 0xFF, 0x38 give 0xFF38, and the short cast turns it into -200;
            // without the cast the value would stay 65336.
            int value = ((data[index] & 0xFF) << 8) | (data[index + 1] & 0xFF);
            float sample = (short) value;
            return sample <= noData ? -9999f : sample;
        }

        public final float readFloatSample(RandomAccessFile file) throws IOException {
            // Four-byte samples are read as IEEE floats, never as 32-bit integers.
            float value = Float.intBitsToFloat(file.readInt());
            return value <= noData ? -9999f : value;
        }

        public final float readFloatSampleAt(byte[] data, int index) {
            int bits =
                    ((data[index] & 0xFF) << 24) |
                    ((data[index + 1] & 0xFF) << 16) |
                    ((data[index + 2] & 0xFF) << 8) |
                    (data[index + 3] & 0xFF);
            float value = Float.intBitsToFloat(bits);
            return value <= noData ? -9999f : value;
        }

        /**
         * Little-endian 16-bit: the first byte read is the low one.
         */
        public final float readShortLE(RandomAccessFile file) throws IOException {
            int ch1 = file.read();
            int ch2 = file.read();
            // Example: ch1 = 0x38, ch2 = 0xFF give 0xFF38, which the short cast makes -200.
            float value = (short) ((ch2 << 8) | ch1);
            return value <= noData ? -9999f : value;
        }

        public final float readShortLEAt(byte[] data, int index) {
            int value = (data[index] & 0xFF) | ((data[index + 1] & 0xFF) << 8);
            float sample = (short) value;
            return sample <= noData ? -9999f : sample;
        }

        public final float readFloatLE(RandomAccessFile file) throws IOException {
            int value = file.readInt();
            // readInt assembles the file bytes b0 b1 b2 b3 big-endian; the shifts below rebuild
            // them as b3 b2 b1 b0, which is the little-endian reading of the same four bytes.
            float floatValue = Float.intBitsToFloat(
                    (value >> 24) & 0xFF |
                    (value & 0xFF) << 24 |
                    (value & 0x0000_FF00) << 8 |
                    (value & 0x00FF_0000) >> 8
            );
            return floatValue <= noData ? -9999f : floatValue;
        }

        public final float readFloatLEAt(byte[] data, int index) {
            // Same little-endian assembly taken straight from the buffer, with the byte at index
            // as the lowest.
            int bits =
                    (data[index] & 0xFF) |
                    ((data[index + 1] & 0xFF) << 8) |
                    ((data[index + 2] & 0xFF) << 16) |
                    ((data[index + 3] & 0xFF) << 24);
            float value = Float.intBitsToFloat(bits);
            return value <= noData ? -9999f : value;
        }

        /**
         * 2 bytes pick the short readers, 4 bytes the float readers, and any other width the
         * constant-zero pair. Both readers of a pair share the format, so the file path and the
         * cache path decode a tile the same way.
         */
        public void configureReaders(boolean bigEndian, int bytesPerSample) {
            if (bigEndian) {
                if (bytesPerSample == 2) {
                    fileReader = this::readShortSample;
                    arrayReader = this::readShortSampleAt;
                } else if (bytesPerSample == 4) {
                    fileReader = this::readFloatSample;
                    arrayReader = this::readFloatSampleAt;
                } else {
                    fileReader = DemTile::fallbackFileValue;
                    arrayReader = DemTile::fallbackArrayValue;
                }
            } else if (bytesPerSample == 2) {
                fileReader = this::readShortLE;
                arrayReader = this::readShortLEAt;
            } else if (bytesPerSample == 4) {
                fileReader = this::readFloatLE;
                arrayReader = this::readFloatLEAt;
            } else {
                fileReader = DemTile::defaultFileValue;
                arrayReader = DemTile::defaultArrayValue;
            }
        }
    }

    /**
     * Functional interfaces so each tile can bind one of its own decoding methods, picked once in
     * configureReaders.
     */
    public interface FileSampleReader {
        float readSample(RandomAccessFile file) throws IOException;
    }

    public interface ArraySampleReader {
        float readSampleAt(byte[] data, int index);
    }

    /**
     * Filter for listFiles: matches names ending in .hdr in any letter case, lower-casing with the
     * application's locale.
     */
    public static boolean isHeaderFile(File f) {
        return f.getName().toLowerCase(Aplicacion.locale).endsWith(".hdr");
    }

    /**
     * Synchronized so a reload cannot run while another synchronized method of this object is
     * searching tileIndex.
     */
    public final synchronized void loadTileIndex() {
        List tiles = new ArrayList();
        File dir = new File(Aplicacion.instance.settings.demDir);
        // If the settings folder is missing or not a directory, listFiles returns null and the
        // index stays empty.
        File[] hdrFiles = dir.listFiles(DemElevationLayer::isHeaderFile);
        QueryNode index = QueryNode.createRoot();
        if (hdrFiles != null) {
            for (File hdrFile : hdrFiles) {
                // Any failure while reading or parsing a header, such as a non-numeric value,
                // drops that one tile and moves on to the next file.
                try (BufferedReader reader = new BufferedReader(new FileReader(hdrFile))) {
                    DemTile tile = new DemTile();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Only lines that begin with # at the very first character count as
                        // comments here; indented ones fall through and match no key.
                        if (line.startsWith("#") || line.isEmpty()) {
                            continue;
                        }
                        // Fields must be separated by spaces; a tab-separated line stays one part
                        // and is skipped.
                        String[] parts = line.trim().split(" +");
                        if (parts.length < 2) {
                            continue;
                        }
                        // Keys match case-sensitively, so lower-case keys and unknown keys such as
                        // LAYOUT are ignored.
                        switch (parts[0]) {
                            case "NROWS":
                                tile.rows = Integer.parseInt(parts[1]);
                                break;
                            case "NCOLS":
                                tile.cols = Integer.parseInt(parts[1]);
                                break;
                            case "ULXMAP":
                                tile.west = Double.parseDouble(parts[1]);
                                break;
                            case "ULYMAP":
                                tile.north = Double.parseDouble(parts[1]);
                                break;
                            case "XDIM":
                                tile.cellWidth = Double.parseDouble(parts[1]);
                                break;
                            case "YDIM":
                                tile.cellHeight = Double.parseDouble(parts[1]);
                                break;
                            case "NODATA":
                                // Parsed as an integer, so a value like -9999.0 throws and the
                                // whole header is dropped by the catch below.
                                tile.noData = Integer.parseInt(parts[1]);
                                break;
                            case "NBITS":
                                tile.bytesPerSample = Integer.parseInt(parts[1]) / 8;
                                break;
                            case "BYTEORDER":
                                // Any BYTEORDER other than M, such as I, leaves the tile
                                // little-endian.
                                tile.bigEndian = "M".equalsIgnoreCase(parts[1].trim());
                                break;
                        }
                    }
                    // Example: NCOLS 1201 and NBITS 16 give 2402 bytes per row; with ULYMAP 45,
                    // YDIM 0.001 and NROWS 1000, south is 45 - 1 = 44.
                    tile.cellCount = tile.bytesPerSample * tile.cols;
                    tile.south = tile.north - tile.cellHeight * tile.rows;
                    tile.east = tile.west + tile.cellWidth * tile.cols;
                    String name = hdrFile.getName();
                    // The data file sits beside the header with the last three characters
                    // replaced: n45.hdr becomes n45.DEM. On a case-sensitive file system a
                    // lower-case .dem file is not found.
                    tile.demFile = new File(
                            hdrFile.getAbsoluteFile().getParentFile(),
                            name.substring(0, name.length() - 3) + "DEM"
                    );
                    tile.configureReaders(tile.bigEndian, tile.bytesPerSample);
                    // Headers without a matching data file are parsed but never indexed or counted
                    // for overlap.
                    if (tile.demFile.exists()) {
                        tiles.add(tile);
                        // Envelopes.rectangle takes west, south, east, north in that order, the
                        // same x-before-y order Envelopes.point gets in the lookups.
                        DistanceMetric env = Envelopes.rectangle(
                                tile.west,
                                tile.south,
                                tile.east,
                                tile.north
                        );
                        // extendWith returns the index to keep, so its result replaces index
                        // instead of being discarded.
                        index = index.extendWith(tile, env);
                    }
                } catch (Exception ignored) {
                    // Ignore files that cannot be parsed.
                }
            }
        }
        // Compares every pair of indexed tiles once; the break only leaves the inner loop.
        for (int i = 0; i < tiles.size(); i++) {
            DemTile first = (DemTile) tiles.get(i);
            for (int j = i + 1; j < tiles.size(); j++) {
                DemTile second = (DemTile) tiles.get(j);
                // Two rectangles are disjoint when one lies wholly west, east, south or north of
                // the other; tiles that only share an edge, like west = 6 against east = 6, do not
                // count as overlapping.
                if (!(first.west >= second.east || second.west >= first.east || first.south >= second.north || second.south >= first.north)) {
                    hasOverlap = true;
                    break;
                }
            }
        }
        // Assigned last, so the lookups never see a partly built index.
        tileIndex = index;
    }

    /**
     * Adds one label item outlining a tile and carrying its data file's name; x fields take
     * latitudes and y fields longitudes, giving the corners (north, west), (south, east), (north,
     * east), (south, west) in that order.
     */
    public static void addOverlayItem(List list, IndexEntry entry)
    {
        DemTile demTile = (DemTile) entry.value();
        RouteLabelOverlay.LabelItem li = new RouteLabelOverlay.LabelItem();
        list.add(li);
        li.x0 = demTile.north;
        li.x1 = demTile.south;
        li.x2 = demTile.north;
        li.x3 = demTile.south;
        li.y0 = demTile.west;
        li.y1 = demTile.east;
        li.y2 = demTile.east;
        li.y3 = demTile.west;
        li.text = demTile.demFile.getName();
    }

    /**
     * Makes currentTile and currentFile refer to the finest tile covering the point. The search
     * runs only when forceSearch is set, no tile is held, or the point lies outside the held tile,
     * so consecutive nearby queries reuse the open file.
     */
    public final void selectTile(double lat, double lon, boolean forceSearch) {
        // Bounds are inclusive: a point exactly on an edge still counts as inside.
        if (forceSearch || currentTile == null || currentTile.north < lat
                || currentTile.south > lat
                || currentTile.east < lon
                || currentTile.west > lon) {
            // The old file is closed and cleared before the search, so on every path below
            // currentFile ends as either null or a file for currentTile.
            closeQuietly(currentFile);
            currentFile = null;
            // Locked because tileIndex and currentTile are shared with the other lookups and with
            // loadTileIndex.
            synchronized (this) {
                currentTile = null;
                DistanceMetric query = Envelopes.point(lon, lat);
                Iterable indexEntries = tileIndex.iterateFor(query);
                for (Iterator iterator = indexEntries
                        .iterator(); iterator.hasNext();) {
                    final DemTile candidate = (DemTile) ((IndexEntry) iterator
                            .next()).value();
                    // Smallest cellWidth wins; on equal width the tile met first is kept.
                    if (currentTile == null
                            || candidate.cellWidth < currentTile.cellWidth)
                        currentTile = candidate;
                }
            }
            // If opening fails, currentTile stays set while currentFile stays null, and the
            // callers then return -9999.
            if (currentTile != null) {
                try {
                    currentFile
                            = new RandomAccessFile(currentTile.demFile, "r");
                } catch (Exception ignored) {
                    // Allow this to fail gracefully; caller will continue without DEM value
                }
            }
        }
    }

    /**
     * Looks for a tile other than currentTile that has data at the point, taking the one with the
     * smallest cellWidth among those with data. When one is found it becomes currentTile with its
     * open file, so later queries stay on it; otherwise the held tile is untouched and -9999 is
     * returned.
     */
    public final float sampleFromOtherTiles(double lat, double lon)
            throws IOException {
        synchronized (this) {
            float result = -9999f;
            DemTile bestTile = null;
            RandomAccessFile bestFile = null;
            DistanceMetric query = Envelopes.point(lon, lat);
            Iterable indexEntries = tileIndex.iterateFor(query);
            for (Iterator iterator = indexEntries.iterator(); iterator
                    .hasNext();) {
                DemTile candidate = (DemTile) ((IndexEntry) iterator
                        .next()).value();
                // Candidates no finer than the best so far are skipped before opening, which still
                // ends with the finest tile that has data: any finer one met later is tried.
                if (candidate == currentTile
                        || bestTile != null && candidate.cellWidth >= bestTile.cellWidth) {
                    continue;
                }
                RandomAccessFile candidateFile = null;
                try {
                    candidateFile
                            = new RandomAccessFile(candidate.demFile, "r");
                } catch (Exception e) {
                    // Ignore failures and keep scanning other tiles
                }
                if (candidateFile != null) {
                    float value = sampleTile(candidate, candidateFile, lat,
                            lon);
                    // A candidate with data replaces the previous best and the previous best's
                    // file is closed; a candidate without data has its file closed at once, so
                    // only one extra file stays open.
                    if (value > -9999f) {
                        result = value;
                        bestTile = candidate;
                        closeQuietly(bestFile);
                        bestFile = candidateFile;
                    } else
                        closeQuietly(candidateFile);
                }
            }
            if (bestFile != null) {
                closeQuietly(currentFile);
                currentFile = bestFile;
                currentTile = bestTile;
            }
            return result;
        }
    }

    /**
     * Elevation at a point from the held tile, falling back to overlapping tiles on no data; any
     * exception, such as a read past the end of the file, yields -9999.
     */
    @Override
    public synchronized float getElevation(double lat, double lon) {
        selectTile(lat, lon, false);
        if (currentFile == null) {
            return -9999f;
        }
        float result;
        try {
            result = sampleTile(currentTile, currentFile, lat, lon);
            if (result <= -9999f && hasOverlap) {
                result = sampleFromOtherTiles(lat, lon);
            }
        } catch (Exception e) {
            result = -9999f;
        }
        return result;

    }

    /**
     * Same as getElevation except that a true isPaused forces selectTile to search the index and
     * reopen the file on every call.
     */
    public synchronized float getElevationWithCheck(double lat, double lon,
                                                    boolean isPaused) {
        RandomAccessFile file;
        selectTile(lat, lon, isPaused);
        file = currentFile;
        if (file == null)
            return -9999f;
        float result;
        try {
            result = sampleTile(currentTile, currentFile, lat, lon);
            if (result <= -9999f && hasOverlap)
                result = sampleFromOtherTiles(lat, lon);
        } catch (Exception e) {
            // Return no-data value on sampling failure
            result = -9999f;
        }
        return result;
    }

    /**
     * Fills grid[x][y] for rows startCell up to endCell - 1 and columns 0 to size - 1 of a size ×
     * size lattice over the given box, with row 0 at north and column 0 at west. Each value is
     * interpolated from the four surrounding samples; the return is the largest value written,
     * never below 0.
     */
    public float fillElevationGrid(float[][] grid, int startCell,
                                   int endCell, int size, double south, double north, double west, double east) {
        // Row cache: holds up to four rows of the current tile starting at a row boundary,
        // covering the file bytes from cacheStart up to cacheEnd.
        byte[] cache = new byte[0];
        // These are the lattice spacings, not midpoints. Example: size 3 over latitudes 44 to 45
        // gives 0.5, so rows fall at 45, 44.5 and 44. A size of 1 divides by zero.
        double midLat = (north - south) / (size - 1);
        double midLon = (east - west) / (size - 1);
        long cacheStart = 0L;
        long cacheEnd = 0L;
        RandomAccessFile tileFile = null;
        float maxElevation = 0f;
        DemTile demTile = null;
        for (int y = startCell; y < endCell; y++) {
            for (int x = 0; x < size; x++) {
                double pointLat = north - y * midLat;
                double pointLon = west + x * midLon;
                // The index is searched again only when the point leaves the tile in hand, as in
                // selectTile.
                if (demTile == null || demTile.north < pointLat
                        || demTile.south > pointLat
                        || demTile.east < pointLon
                        || demTile.west > pointLon) {
                    closeQuietly(tileFile);
                    synchronized (this) {
                        demTile = null;
                        DistanceMetric q = Envelopes.point(pointLon, pointLat);
                        Iterable result2 = tileIndex.iterateFor(q);
                        for (Iterator iterator = result2.iterator(); iterator
                                .hasNext();) {
                            DemTile candidate
                                    = (DemTile) ((IndexEntry) iterator
                                    .next()).value();
                            if (demTile == null
                                    || candidate.cellWidth < demTile.cellWidth)
                                demTile = candidate;
                        }
                    }
                    // A tile whose file cannot be opened stays in demTile with tileFile null, so
                    // every point inside it is written as -9999.
                    tileFile = null;
                    if (demTile != null) {
                        try {
                            tileFile = new RandomAccessFile(
                                    demTile.demFile.getAbsolutePath(), "r");
                            // The buffer is reallocated only when the row size changes between
                            // tiles.
                            if (cache.length != demTile.cellCount * 4)
                                cache = new byte[demTile.cellCount * 4];
                            // cacheEnd = 0 makes the range test below true for any offset, forcing
                            // a fresh read from the new file.
                            cacheEnd = 0L;
                        } catch (Exception e) {
                            // Ignore and fall back to no-data below
                        }
                    }
                }
                if (tileFile == null) {
                    grid[x][y] = -9999f;
                    continue;
                }
                try {
                    // Top-left sample of the cell holding the point; rows count southward from
                    // north.
                    long rowidx = (int) ((demTile.north - pointLat)
                            / demTile.cellHeight);
                    long colidx = (int) ((pointLon - demTile.west)
                            / demTile.cellWidth);
                    // Offsets of the sample, its east neighbour, the sample in the next row south
                    // and its east neighbour; on the last column or row a neighbour falls back to
                    // the same sample. Example: 2402-byte rows, 2-byte samples, row 10, column 5
                    // give 24030, 24032, 26432 and 26434.
                    long iposd = demTile.cellCount * rowidx
                            + demTile.bytesPerSample * colidx;
                    long iposr;
                    if (colidx < demTile.cols - 1)
                        iposr = iposd + demTile.bytesPerSample;
                    else
                        iposr = iposd;
                    long iposu;
                    if (rowidx < demTile.rows - 1)
                        iposu = (rowidx + 1L)
                                * demTile.cellCount + demTile.bytesPerSample
                                * colidx;
                    else
                        iposu = iposd;
                    long iposur;
                    if (colidx < demTile.cols - 1)
                        iposur = iposu + demTile.bytesPerSample;
                    else
                        iposur = iposu;
                    // Reload when the needed span starts before the cache or its last sample
                    // starts past it.
                    if ((iposd < cacheStart)
                            || (iposur > (cacheEnd - 1L))) {
                        // Rounds down to the start of iposd's row: 24030 / 2402 * 2402 = 24020. A
                        // full read then ends at 33628, so the next row south is inside the cache.
                        cacheStart = iposd / demTile.cellCount
                                * demTile.cellCount;
                        tileFile.seek(cacheStart);
                        cacheEnd = cacheStart + tileFile.read(cache);
                    }
                    float value
                            = demTile.arrayReader.readSampleAt(
                            cache, (int) (iposd - cacheStart));
                    if ((value <= -9999f)
                            && hasOverlap) {
                        // Switch to an overlapping tile that has data here, preferring the finest resolution
                        DemTile backup = null;
                        DistanceMetric q = Envelopes.point(pointLon, pointLat);
                        Iterable results = tileIndex.iterateFor(q);
                        for (Iterator iterator = results
                                .iterator(); iterator
                                .hasNext();) {
                            DemTile candidate2
                                    = (DemTile) ((IndexEntry) iterator
                                    .next()).value();
                            if (candidate2 == demTile) {
                                continue;
                            }
                            RandomAccessFile candidateFile
                                    = null;
                            try {
                                candidateFile = new RandomAccessFile(
                                        candidate2.demFile,
                                        "r");
                            } catch (Exception e) {
                                // Ignore and continue checking other tiles
                            }
                            if (candidateFile == null) {
                                continue;
                            }
                            // Row and column are recomputed in the candidate's own grid, since its
                            // origin and cell size may differ.
                            long candidateRow = (int) ((candidate2.north
                                    - pointLat) / candidate2.cellHeight);
                            long candidateCol = (int) ((pointLon - candidate2.west)
                                    / candidate2.cellWidth);
                            // Same offset formula as iposd: bytesPerSample * cols is the row size.
                            long candidatePos = candidate2.bytesPerSample
                                    * candidateRow
                                    * candidate2.cols
                                    + candidate2.bytesPerSample
                                    * candidateCol;
                            candidateFile.seek(candidatePos);
                            float candidateValue = candidate2.fileReader
                                    .readSample(candidateFile);
                            // Switching moves tileFile, demTile and the neighbour offsets to the
                            // candidate and reloads the cache, so the interpolation below and the
                            // following points use the new tile.
                            if (candidateValue > -9999f
                                    && (backup == null
                                    || candidate2.cellWidth < backup.cellWidth)) {
                                closeQuietly(tileFile);
                                tileFile = candidateFile;
                                demTile = candidate2;
                                colidx = candidateCol;
                                iposd = candidatePos;
                                if (colidx < demTile.cols - 1)
                                    iposr = iposd + demTile.bytesPerSample;
                                else
                                    iposr = iposd;
                                if (candidateRow < demTile.rows - 1)
                                    iposu = (candidateRow + 1L) * demTile.cellCount
                                            + demTile.bytesPerSample * colidx;
                                else
                                    iposu = iposd;
                                if (colidx < demTile.cols - 1)
                                    iposur = iposu + demTile.bytesPerSample;
                                else
                                    iposur = iposu;
                                if (cache.length != demTile.cellCount * 4)
                                    cache = new byte[demTile.cellCount * 4];
                                // Zeroing cacheEnd makes the test below always reload, because the
                                // old cache holds another file's bytes.
                                cacheEnd = 0L;
                                if ((iposd < cacheStart) ||
                                        (iposur > (cacheEnd - 1L))) {
                                    cacheStart = demTile.cellCount
                                            * (iposd / demTile.cellCount);
                                    tileFile.seek(cacheStart);
                                    cacheEnd = cacheStart
                                            + tileFile.read(cache);
                                }
                                rowidx = candidateRow;
                                backup = demTile;
                                value = candidateValue;
                            } else
                                closeQuietly(candidateFile);
                        }
                    }
                    // ay is the east neighbour, au the next row south and aur its east neighbour,
                    // all taken from the cache.
                    float ay = demTile.arrayReader.readSampleAt(cache, (int) (iposr - cacheStart));
                    float au = demTile.arrayReader.readSampleAt(cache, (int) (iposu - cacheStart));
                    float aur = demTile.arrayReader.readSampleAt(cache, (int) (iposur - cacheStart));
                    // xp is the eastward fraction across the cell and yp is 1 minus the southward
                    // fraction, so yp is 1 at the cell's north edge. Example: a point 0.25 of the
                    // way south gives yp = 0.75.
                    float xp = (float) (((pointLon - demTile.west)
                            - colidx * demTile.cellWidth) / demTile.cellWidth);
                    float yp = 1.0f
                            - (float) (((demTile.north - pointLat)
                            - rowidx * demTile.cellHeight) / demTile.cellHeight);
                    // If any corner is no data, all four take au, so interpolate receives equal
                    // corners.
                    if ((au <= -9999f)
                            || (aur <= -9999f)
                            || (ay <= -9999f)
                            || (value <= -9999f)) {
                        value = au;
                        ay = au;
                        aur = au;
                    }
                    // Argument order is au, value, aur, ay; the bitmap walk calls the shading
                    // methods with the same order.
                    float elevation = interpolate(au, value, aur, ay,
                            xp, yp);
                    // Negative results are stored as 0; inside an open tile, -9999 is written only
                    // by the exception path.
                    if (elevation < 0f)
                        elevation = 0f;
                    grid[x][y] = elevation;
                    if (elevation > maxElevation)
                        maxElevation = elevation;
                } catch (Exception e) {
                    // Leave cell as no-data when tile access fails
                    grid[x][y] = -9999f;
                }
            }
        }
        // The last tile's file stays open through the walk and is closed here.
        closeQuietly(tileFile);
        return maxElevation;
    }

    /**
     * Bilinear elevation at a point in tile, read directly from file with seeks. The point must
     * lie inside the tile, otherwise the offset is wrong or negative. If the top-left sample has
     * data but any of the other three does not, that top-left sample is returned unchanged; if the
     * top-left sample is no data, -9999 comes back.
     */
    public final float sampleTile(DemTile tile, RandomAccessFile file,
                                  double lat, double lon) throws IOException {
        long rowidx = (int) ((tile.north - lat) / tile.cellHeight);
        long colidx = (int) ((lon - tile.west) / tile.cellWidth);
        int bytes = tile.bytesPerSample;
        // Same layout as the cached walks: bytes * cols is one row.
        long iposd = bytes * rowidx * tile.cols + bytes * colidx;
        file.seek(iposd);
        float value = tile.fileReader.readSample(file);
        if (value > -9999f) {
            double xp = ((lon - tile.west) - colidx * tile.cellWidth)
                    / tile.cellWidth;
            double yp = 1.0
                    - ((tile.north - lat) - rowidx * tile.cellHeight)
                    / tile.cellHeight;
            // The right neighbour is read only while colidx < cols - 1. Otherwise the same sample
            // is read again.
            file.seek(colidx < tile.cols - 1 ? tile.bytesPerSample + iposd : iposd);
            float a2 = tile.fileReader.readSample(file);
            if (a2 > -9999f) {
                // On the last row iposd is kept, so the lower pair repeats the upper pair.
                if (rowidx < tile.rows - 1) {
                    int rowBytes = tile.bytesPerSample;
                    iposd = (1L + rowidx) * rowBytes * tile.cols + colidx * rowBytes;
                }
                file.seek(iposd);
                float a3 = tile.fileReader.readSample(file);
                if (a3 > -9999f) {
                    file.seek(colidx < tile.cols - 1 ? iposd + tile.bytesPerSample : iposd);
                    float a4 = tile.fileReader.readSample(file);
                    if (a4 > -9999f) {
                        double xq = 1.0 - xp;
                        // Each row pair is blended by xp and cut to an int, then the rows are
                        // blended by yp, with yp weighting the upper row. Example: value 100, a2
                        // 110, a3 120, a4 130, xp 0.5, yp 0.25 give 105 and 125, then 125 * 0.75 +
                        // 105 * 0.25 = 120.
                        value = (int) ((int) (a3 * xq + a4 * xp) * (1.0 - yp)
                                + (int) (value * xq + a2 * xp) * yp);
                    }
                }
            }
        }
        return value;
    }

    /**
     * Thin wrappers choosing the renderBitmap mode: 0 grayscale, 1 slope colours, 2 shaded relief.
     */
    public Bitmap renderGrayscale(int zoom, double minLat, double maxLat,
                                  double minLon, double maxLon, int opacity) {
        return renderBitmap(0, zoom, minLat, maxLat, minLon, maxLon, opacity);
    }

    public Bitmap renderColorized(int zoom, double minLat, double maxLat,
                                  double minLon, double maxLon, int opacity) {
        return renderBitmap(1, zoom, minLat, maxLat, minLon, maxLon, opacity);
    }

    public Bitmap renderShadedRelief(int zoom, double minLat, double maxLat,
                                     double minLon, double maxLon, int opacity) {
        return renderBitmap(2, zoom, minLat, maxLat, minLon, maxLon, opacity);
    }


    // type 0: grayscale, 1: slope colors, otherwise shaded relief
    public final Bitmap renderBitmap(int type, int zoom, double minLat,
                                     double maxLat, double minLon, double maxLon, int opacity) {
        // Renders a zoom × zoom bitmap over the box, one sample per step block of output pixels,
        // then scales it up, and returns null when no pixel received a colour. Pixel colours come
        // from the four-corner samples and the cell's ground size through the shading methods; the
        // file walk, row cache and overlap switching match fillElevationGrid.
        Bitmap emptyResult = null;
        float latdf = 0f;
        float londf = 0f;
        // initPalette is called while the palette is still null, before any pixel needs it.
        if (ColorPalette.palette == null) {
            ColorPalette.initPalette();
        }
        // opacity is placed in the alpha byte, so it is expected in 0 to 255.
        int alpha = opacity << 24;
        // Pixels without data are set to white at that alpha; untouched pixels keep the fully
        // transparent colour from eraseColor(0).
        int colorTransparent = (alpha | 0x00ffffff);
        Bitmap result = null;
        boolean isResultNotEmpty = false;
        // Initial step in output pixels per sample, taken from settings; it may be enlarged once
        // the first tile is found.
        int stepZoom = Aplicacion.instance.settings.demStep;
        int stepZoomY = stepZoom;
        byte[] cache = new byte[0];
        // Spacing between output pixel centres; zoom must exceed 1.
        double midLat = (maxLat - minLat) / (zoom - 1);
        double midLon = (maxLon - minLon) / (zoom - 1);
        long cacheStart = 0L;
        long cacheEnd = 0L;
        RandomAccessFile tileFile = null;
        DemTile demTile = null;
        // The loop increments read stepZoom and stepZoomY each time, so a step changed at the
        // first pixel applies to the rest of the walk.
        for (int y = 0; y < zoom; y+=stepZoomY) {
            for (int x = 0; x < zoom; x+=stepZoom) {
                double pointLat, pointLon;
                pointLat = maxLat - y * midLat;
                pointLon = minLon + x * midLon;
                if (demTile == null || demTile.north < pointLat
                        || demTile.south > pointLat
                        || demTile.east < pointLon
                        || demTile.west > pointLon) {
                    closeQuietly(tileFile);
                    synchronized (this) {
                        demTile = null;
                        DistanceMetric query = Envelopes.point(pointLon, pointLat);
                        Iterable candidates = tileIndex.iterateFor(query);
                        for (Iterator iterator = candidates.iterator(); iterator
                                .hasNext();) {
                            DemTile candidate = (DemTile) ((IndexEntry) iterator
                                    .next()).value();
                            if (demTile == null
                                    || candidate.cellWidth < demTile.cellWidth)
                                demTile = candidate;
                        }
                    }
                    tileFile = null;
                    if (demTile != null) {
                        // Only when the top-left point lands in a tile are the steps fitted to the
                        // tile's cells and londf and latdf measured; otherwise the steps stay at
                        // demStep and both lengths stay 0.
                        if (x == 0 && y == 0) {
                            // Output pixels per DEM cell. Example: cellHeight 1/1200 degree and a
                            // 0.01-degree view over 256 pixels give 0.000833 / 0.0000392, about
                            // 21, raised to at least demStep before roundStep.
                            stepZoomY = (int) (demTile.cellHeight / midLat);
                            stepZoom = (int) (demTile.cellWidth / midLon);
                            stepZoomY = roundStep(Math.max(stepZoomY, Aplicacion.instance.settings.demStep));
                            stepZoom = roundStep(Math.max(stepZoom, Aplicacion.instance.settings.demStep));
                            // ground size of one cell, measured at the top-left corner of the view
                            londf = (float) GeoMath.haversineDistance(maxLat, minLon,
                                    maxLat,
                                    minLon + demTile.cellWidth);
                            latdf = (float) GeoMath.haversineDistance(maxLat, minLon,
                                    maxLat
                                            + demTile.cellHeight,
                                    minLon);
                        }
                        // The bitmap is made at reduced size, one pixel per step block, and is
                        // created before the file is opened, so it exists whenever tileFile is not
                        // null.
                        if (result == null) {
                            result = BitmapUtils.createBitmap(zoom / stepZoom, zoom / stepZoomY, Bitmap.Config.ARGB_8888);
                            result.eraseColor(0);
                        }
                        try {
                            tileFile = new RandomAccessFile(demTile.demFile.getAbsolutePath(), "r");
                            if (cache.length != demTile.cellCount * 4)
                                cache = new byte[demTile.cellCount * 4];
                            cacheEnd = 0L;
                        } catch (Exception e) {
                        }
                    }
                }
                // Points outside every tile, or in a tile whose file failed to open, get the
                // no-data colour once the bitmap exists.
                if (tileFile == null) {
                    if (result != null) {
                        result.setPixel(x / stepZoom, y / stepZoomY, colorTransparent);
                    }
                    continue;
                }
                try {
                    long rowidx = (int) ((demTile.north - pointLat) / demTile.cellHeight);
                    long colidx = (int) ((pointLon - demTile.west) / demTile.cellWidth);
                    long iposd = demTile.cellCount * rowidx
                            + demTile.bytesPerSample * colidx;
                    long iposr;
                    if (colidx < demTile.cols - 1)
                        iposr = iposd + demTile.bytesPerSample;
                    else
                        iposr = iposd;
                    long iposu;
                    if (rowidx < demTile.rows - 1)
                        iposu = (rowidx + 1L)
                                * demTile.cellCount + demTile.bytesPerSample
                                * colidx;
                    else
                        iposu = iposd;
                    long iposur;
                    if (colidx < demTile.cols - 1)
                        iposur = iposu + demTile.bytesPerSample;
                    else
                        iposur = iposu;
                    if ((iposd < cacheStart) ||
                            (iposur > (cacheEnd - 1L))) {
                        cacheStart = demTile.cellCount
                                * (iposd / demTile.cellCount);
                        tileFile.seek(cacheStart);
                        cacheEnd = tileFile.read(cache) + cacheStart;
                    }
                    float value = demTile.arrayReader.readSampleAt(
                                    cache, (int) (iposd - cacheStart));
                    // This flag only means the sample is no data; the scan itself runs just when
                    // tiles overlap.
                    boolean searchedAnotherFile = value <= -9999f;
                    if (searchedAnotherFile && hasOverlap) {
                        DemTile preferredTile = null;
                        DistanceMetric envelope = Envelopes.point(pointLon, pointLat);
                        Iterable candidates = tileIndex.iterateFor(envelope);
                        for (Iterator iterator = candidates.iterator(); iterator
                                .hasNext();) {
                            DemTile candidate = (DemTile) ((IndexEntry) iterator
                                    .next()).value();
                            if (candidate == demTile) {
                                continue;
                            }
                            RandomAccessFile candidateFile = null;
                            try {
                                candidateFile = new RandomAccessFile(candidate.demFile, "r");
                            } catch (Exception e) {
                            }
                            if (candidateFile == null) {
                                continue;
                            }
                            long candidateRow = (int) ((candidate.north - pointLat) / candidate.cellHeight);
                            long candidateCol = (int) ((pointLon - candidate.west) / candidate.cellWidth);
                            long candidatePos = candidate.bytesPerSample * candidateRow * candidate.cols
                                    + candidate.bytesPerSample * candidateCol;
                            candidateFile.seek(candidatePos);
                            float candidateValue = candidate.fileReader.readSample(candidateFile);
                            if (candidateValue > -9999f
                                    && (preferredTile == null
                                    || candidate.cellWidth < preferredTile.cellWidth)) {
                                closeQuietly(tileFile);
                                tileFile = candidateFile;
                                demTile = candidate;
                                if (candidateCol < demTile.cols - 1)
                                    iposr = demTile.bytesPerSample + candidatePos;
                                else
                                    iposr = candidatePos;
                                if (candidateRow < demTile.rows - 1)
                                    iposu = (candidateRow + 1L) * demTile.cellCount
                                            + demTile.bytesPerSample * candidateCol;
                                else
                                    iposu = candidatePos;
                                if (candidateCol < demTile.cols - 1)
                                    iposur = demTile.bytesPerSample + iposu;
                                else
                                    iposur = iposu;
                                if (cache.length != demTile.cellCount * 4)
                                    cache = new byte[demTile.cellCount * 4];
                                cacheEnd = 0L;
                                if ((candidatePos < cacheStart) ||
                                        (iposur > (cacheEnd - 1L))) {
                                    cacheStart = demTile.cellCount
                                            * (candidatePos / demTile.cellCount);
                                    tileFile.seek(cacheStart);
                                    cacheEnd = cacheStart + tileFile.read(cache);
                                }
                                rowidx = candidateRow;
                                colidx = candidateCol;
                                preferredTile = demTile;
                                value = candidateValue;
                            } else
                                closeQuietly(candidateFile);
                        }
                    }
                    float ay = demTile.arrayReader.readSampleAt(cache, (int) (iposr - cacheStart));
                    float au = demTile.arrayReader.readSampleAt(cache, (int) (iposu - cacheStart));
                    float aur = demTile.arrayReader.readSampleAt(cache, (int) (iposur - cacheStart));
                    float xp = (float) (((pointLon - demTile.west) - colidx * demTile.cellWidth) / demTile.cellWidth);
                    float yp = 1.0f - (float) (((demTile.north - pointLat) - rowidx * demTile.cellHeight) / demTile.cellHeight);
                    if (au <= -9999f || aur <= -9999f || ay <= -9999f || value <= -9999f) {
                        value = au;
                        aur = au;
                        ay = au;
                    }
                    int color;
                    // Any type other than 0 or 1 falls to shaded relief.
                    switch (type) {
                        case 0:
                            int gray = grayShade(au,
                                    value, aur, ay, xp, yp, londf, latdf);
                            // Builds a grey ARGB value from one 0 to 255 level placed in the red,
                            // green and blue bytes, plus the requested alpha.
                            color = gray | (alpha | gray << 16 | gray << 8);
                            break;
                        case 1:
                            double dec = slopeValue(au,
                                    value, aur, ay, xp, yp, londf, latdf);
                            // A settings switch chooses between two slope colour schemes.
                            boolean showArgb = Aplicacion.instance.settings.alternativeSlopeColors;
                            if (showArgb) {
                                color = slopeColorAlternative(opacity, dec);
                            } else {
                                color = slopeColor(opacity, dec);
                            }
                            break;
                        case 2:
                        default:
                            color = reliefColor(au,
                                    value, aur, ay, xp, yp, londf, latdf);
                            break;
                    }
                    // Pixel index is the walk position divided by the step, so each step block
                    // maps to one bitmap pixel.
                    result.setPixel(x / stepZoom, y / stepZoomY, color);
                    isResultNotEmpty = true;
                    // continue skips the no-data pixel below; any exception in the block ends up
                    // there instead.
                    continue;
                } catch (Exception e) {
                }
                if (result != null) {
                    result.setPixel(x / stepZoom, y / stepZoomY, colorTransparent);
                }
            }
        }
        closeQuietly(tileFile);
        // The reduced bitmap is scaled back to zoom × zoom with filtering when either step is
        // above 1.
        if (isResultNotEmpty) {
            if (result != null && (stepZoom > 1 || stepZoomY > 1)) {
                Bitmap bmpResized = Bitmap.createScaledBitmap(
                        result, zoom, zoom, true);
                result = bmpResized;
            }
            emptyResult = result;
        }
        // emptyResult is only assigned when something was drawn, so this returns the bitmap or
        // null.
        if (isResultNotEmpty) {
            return result;
        } else {
            return emptyResult;
        }
    }

    /**
     * Colours each sample by elevation from the palette, without interpolation and without a row
     * cache: one seek and read per sampled point. Steps are fitted to the first tile as in
     * renderBitmap, and null is returned when no pixel was coloured.
     */
    public Bitmap renderPalette(int zoom, double minLat, double maxLat,
                                double minLon, double maxLon, int opacity) {
        int colorTransparent;
        int resultColor;
        boolean resultNotEmpty = false;
        int stepZoom;
        if (ColorPalette.palette == null) {
            ColorPalette.initPalette();
        }
        colorTransparent = opacity << 24 | 0x00ffffff;
        Bitmap result = null;
        stepZoom = Aplicacion.instance.settings.demStep;
        int stepZoomY = stepZoom;
        double midLat = (maxLat - minLat) / (zoom - 1);
        double midLon = (maxLon - minLon) / (zoom - 1);
        RandomAccessFile tileFile = null;
        DemTile demTile = null;
        for (int y = 0; y < zoom; y += stepZoomY) {
            for (int x = 0; x < zoom; x += stepZoom) {
                double pointLat, pointLon;
                pointLat = maxLat - y * midLat;
                pointLon = minLon + x * midLon;
                if (demTile == null || demTile.north < pointLat
                        || demTile.south > pointLat
                        || demTile.east < pointLon
                        || demTile.west > pointLon) {
                    closeQuietly(tileFile);
                    synchronized (this) {
                        demTile = null;
                        DistanceMetric query = Envelopes.point(pointLon, pointLat);

                        Iterable candidates = tileIndex.iterateFor(query);
                        for (Iterator iterator = candidates.iterator(); iterator
                                .hasNext();) {
                            DemTile candidate = (DemTile) ((IndexEntry) iterator
                                    .next()).value();
                            if (demTile == null
                                    || candidate.cellWidth < demTile.cellWidth)
                                demTile = candidate;
                        }
                    }
                    tileFile = null;
                    if (demTile != null) {
                        if (x == 0 && y == 0) {
                            stepZoomY = (int) (demTile.cellHeight / midLat);
                            stepZoom = (int) (demTile.cellWidth / midLon);
                            stepZoomY = roundStep(Math.max(stepZoomY, Aplicacion.instance.settings.demStep));
                            stepZoom = roundStep(Math.max(stepZoom, Aplicacion.instance.settings.demStep));
                        }
                        if (result == null) {
                            result = BitmapUtils.createBitmap(zoom / stepZoom, zoom / stepZoomY, Bitmap.Config.ARGB_8888);
                            result.eraseColor(0);
                        }
                        try {
                            tileFile = new RandomAccessFile(demTile.demFile, "r");
                        } catch (Exception e) {
                            tileFile = null;
                        }
                    }
                }
                if (tileFile == null) {
                    if (result != null) {
                        result.setPixel(x / stepZoom, y / stepZoomY, colorTransparent);
                    }
                    continue;
                }
                try {
                    long rowidx = (int) ((demTile.north - pointLat)
                            / demTile.cellHeight);
                    long colidx = (int) ((pointLon - demTile.west)
                            / demTile.cellWidth);
                    // Direct offset of the point's own sample; the row size is bytesPerSample *
                    // cols.
                    tileFile.seek(rowidx * demTile.bytesPerSample * demTile.cols
                            + colidx * demTile.bytesPerSample);
                    float dval = demTile.fileReader.readSample(tileFile);
                    boolean searchedAnotherFile = dval <= -9999f;
                    // Overlapping tiles are scanned only for a no-data sample; the finest tile
                    // with data takes over, and later points keep using it while they lie inside
                    // it.
                    if (searchedAnotherFile && hasOverlap) {
                        DemTile preferredTile = null;
                        DistanceMetric envelope = Envelopes
                                .point(pointLon, pointLat);
                        Iterable candidates = tileIndex.iterateFor(envelope);
                        for (Iterator iterator = candidates.iterator(); iterator
                                .hasNext();) {
                            DemTile candidate = (DemTile) ((IndexEntry) iterator
                                    .next()).value();
                            if (candidate != demTile) {
                                RandomAccessFile candidateFile = null;
                                try {
                                    candidateFile = new RandomAccessFile(candidate.demFile, "r");
                                } catch (Exception e) {
                                }
                                if (candidateFile != null) {
                                    long candidateRow = (int) ((candidate.north - pointLat) / candidate.cellHeight);
                                    long candidateCol = (int) ((pointLon - candidate.west) / candidate.cellWidth);
                                    candidateFile.seek(candidateRow * candidate.bytesPerSample * candidate.cols
                                            + candidateCol * candidate.bytesPerSample);
                                    float value = candidate.fileReader.readSample(candidateFile);
                                    if (value > -9999f
                                            && (preferredTile == null
                                            || candidate.cellWidth < preferredTile.cellWidth)) {
                                        closeQuietly(tileFile);
                                        tileFile = candidateFile;
                                        demTile = candidate;
                                        preferredTile = candidate;
                                        dval = value;
                                    } else
                                        closeQuietly(candidateFile);
                                }
                            }
                        }
                    }
                    // Linear map of elevation onto palette indexes, clamped at both ends. Example:
                    // a 256-entry palette, maxAltitude 4000 and an elevation of 1000 give index
                    // 64; a leftover -9999 maps below 0 and takes the first entry.
                    int color = (int) (dval * ColorPalette.palette.length / Aplicacion.instance.settings.maxAltitude);
                    if (color < 0) {
                        color = 0;
                    }
                    if (color >= ColorPalette.palette.length) {
                        color = ColorPalette.palette.length - 1;
                    }
                    resultColor = ColorPalette.palette[color];
                    result.setPixel(x / stepZoom, y / stepZoomY, resultColor);
                    resultNotEmpty = true;
                    continue;
                } catch (Exception e) {
                }
                if (result != null) {
                    result.setPixel(x / stepZoom, y / stepZoomY, colorTransparent);
                }
            }
        }
        // Scaling happens even if nothing was drawn, but the result is then dropped in favour of
        // null.
        if (result != null && (stepZoom > 1 || stepZoomY > 1)) {
            Bitmap bmpResized = Bitmap.createScaledBitmap(
                    result, zoom, zoom, true);
            result = bmpResized;
        }
        closeQuietly(tileFile);
        if (resultNotEmpty) {
            return result;
        } else
            return null;
    }

    /**
     * One outline label per indexed tile, built by addOverlayItem from a full walk of tileIndex;
     * this walk takes no lock.
     */
    public List getTileItems() {
        List tileBorders = new ArrayList();
        tileIndex.iterateAll().forEach(indexEntry -> {
            DemElevationLayer.addOverlayItem(tileBorders, (IndexEntry) indexEntry);
        });
        return tileBorders;
    }
}
