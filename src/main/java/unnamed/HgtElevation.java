/*
 * Reads HGT elevation files, square grids of signed big-endian 16-bit samples with one file per
 * whole degree of latitude and longitude, from the directory in the app settings. getElevation
 * answers single points: loadTile keeps the file for the current degree open in the inherited
 * currentFile, and bilinearElevation interpolates between the four samples around the point, all
 * under the object's lock. The tile methods use tileSegments to cut a map tile into the parts
 * covered by each file. They then walk the pixels with a step, reading a few rows at a time into a
 * buffer, to draw heightmap, slope, relief or palette bitmaps, or to fill an elevation array. They
 * open their own files and never touch currentFile or the cached tile fields. listHgtTiles turns
 * the file names in the directory into one-degree rectangles.
 */
package unnamed;

import android.graphics.Bitmap;

import com.google.common.math.BigIntegerMath;
import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Uses palette, initPalette, currentFile, closeQuietly, roundStep, interpolate and the shading
 * helpers without declaring them, so they come from ColorPalette.
 */
public class HgtElevation extends ColorPalette {
    /**
     * Cells per degree in the open file, one less than the samples per row: 1200 for a file 1201
     * samples wide.
     */
    public int gridSize;
    /**
     * Arc-seconds covered by one cell, 3600 / gridSize: 3 when gridSize is 1200.
     */
    public double pixelSize;
    /**
     * Floored degrees of the last file loadTile tried to open. No floored latitude equals
     * MAX_VALUE, so the first call always opens a file.
     */
    public int latTile = Integer.MAX_VALUE;
    public int lonTile;

    @Override
    public float getElevation(double lat, double lon) {
        // currentFile is shared and each read is a seek followed by readShort. The lock stops
        // another thread from moving the file pointer or swapping the file between those steps.
        synchronized (this) {
            int latInt = floorInt(lat);
            int lonInt = floorInt(lon);
            // -9999 means no file for this degree could be opened.
            if (!loadTile(lat, lon, latInt, lonInt)) {
                return -9999;
            }

            try {
                // Any exception while reading, such as a read past the end of a short file, is
                // also reported as -9999.
                float elevation = bilinearElevation(lat, lon, latInt, lonInt);
                return elevation;
            } catch (Exception e) {
                return -9999;
            }
        }
    }

    /**
     * Expects loadTile to have opened the file for the same latInt and lonInt, and reads through
     * currentFile without its own lock, so callers other than getElevation must hold this object's
     * lock.
     */
    public final float bilinearElevation(double lat, double lon, int latInt, int lonInt) throws IOException {
        //Four surrounding points
        //   0,0----1,0
        //    |      |
        //   0,1----1,1
        long x00 = (int) (3600 * (latInt + 1 - lat) / pixelSize);
        // x00 is the whole row counted south from the file's northern edge at latInt + 1, and y00
        // is the whole column counted east from lonInt. Dividing arc-seconds by pixelSize turns
        // degrees into cells.
        long y00 = (int) (3600 * (lon - lonInt) / pixelSize);
        // Rows hold gridSize + 1 samples of 2 bytes each. For example, with gridSize 1200 at lat
        // 45.5 and lon 7.25, x00 = 600 and y00 = 300, so topPos = 600 * 2402 + 600 = 1441800.
        long topPos = x00 * 2 * (gridSize + 1L) + y00 * 2;
        // RandomAccessFile.readShort reads two bytes as a signed big-endian value, which is the
        // sample layout.
        currentFile.seek(topPos);
        float left = currentFile.readShort();
        //Get delta of actual point relative to topleft point
        double pixelSizeX = (3600 * (lon) - 3600 * (lonInt) - (y00) * (pixelSize)) / (pixelSize);
        double pixelSizeY = (3600 * (latInt + 1) - (x00) * (pixelSize) - 3600 * (lat)) / (pixelSize);
        float x = (float) pixelSizeX;
        // y is one minus the row fraction, so it is the weight of the top row in the blend below.
        float y = 1 - (float) pixelSizeY;
        long bottomPos = topPos;
        long topRightPos = topPos;
        long bottomRightPos = topPos;
        // On the file's eastern column there is no sample further east, so the top-left sample
        // stands in for it.
        if (y00 < this.gridSize) {
            // Read values to the right of original x,y (1,0)
            topRightPos = topPos + 2;
        }
        // On the last row there is no row below, so bottomPos stays at topPos.
        if (x00 < this.gridSize) {
            // Read values below original x,y (0,1)
            bottomPos = (x00 + 1) * 2 * (gridSize + 1L) + y00 * 2;
        }
        if (y00 < this.gridSize) {
            // Read values to bottom right (1,1)
            bottomRightPos = bottomPos + 2;
        }
        currentFile.seek(topRightPos);
        float topRight = currentFile.readShort();
        currentFile.seek(bottomPos);
        float down = currentFile.readShort();
        currentFile.seek(bottomRightPos);
        float rightDown = currentFile.readShort();

        // Without valid neighbours the top left value is returned as is
        if (topRight > -9999 && down > -9999 && rightDown > -9999) {
            // Example: left 100, topRight 140, down 200, rightDown 240, x 0.5, y 0.5 gives top
            // 120, bottom 220 and a result of 170.
            float top = (1 - x) * left + x * topRight; //Interpole top
            float bottom = (1 - x) * down + x * rightDown; //Interpole bottom
            left = y * top + (1 - y) * bottom; //interpole between top and bottom
        }
        return left;
    }

    /**
     * @param lat lat calculated at middle point
     * @param lon lon calculated at middle point
     * @return true if file found
     */
    public final boolean loadTile(double lat, double lon, int latInt, int lonInt) {
        // The file is only swapped when the floored degree changes, so repeated queries inside one
        // degree reuse the open file.
        if (latInt != latTile || lonInt != lonTile) {
            closeQuietly(currentFile);
            currentFile = null;
            // The hemisphere letter comes from the sign of lat and the digits from the floored
            // degree. Lat -0.5 with lon 7.25 gives latInt -1 and "S01E007.HGT".
            String filename = String.format(Locale.US, "%c%02d%c%03d.HGT", (lat >= 0) ? 'N' : 'S', Math.abs(latInt), (lon >= 0) ? 'E' : 'W', Math.abs(lonInt));
            File file = new File(Aplicacion.instance.settings.hgtDir, filename);
            // The degrees are recorded before the open is attempted. A missing or unopenable file
            // is therefore remembered, and further calls in that degree return false without
            // touching the disk.
            latTile = latInt;
            lonTile = lonInt;
            if (file.exists()) {
                // A failed open leaves currentFile null, which the return reports as false.
                try {
                    currentFile = new RandomAccessFile(file, "r");
                    BigInteger fileLength = BigInteger.valueOf(file.length() / 2);
                    // The file holds (gridSize + 1)² samples of 2 bytes: 2884802 bytes / 2 =
                    // 1442401, whose square root is 1201, giving gridSize 1200.
                    gridSize = BigIntegerMath.sqrt(fileLength, RoundingMode.DOWN).intValue() - 1;
                    pixelSize = 3600.0 / gridSize;
                } catch (FileNotFoundException e) {
                }
            }
        }
        return currentFile != null;
    }

    // Convert double to int by flooring
    public final int floorInt(double d) {
        // A cast truncates toward zero, so negative non-integers need one subtracted: -0.5 gives 0
        // - 1 = -1, while -2.0 stays -2 because i == d.
        int i = (int) d;
        return i - ((d >= 0 || i == d) ? 0 : 1);
    }

    // Part of a tile covered by one HGT file: pixel ranges, the file's degrees and the part's top left corner
    public static class TileSegment {
        /**
         * xStart to xEnd and yStart to yEnd are half-open pixel ranges in the tile. latDeg and
         * lonDeg are the floored degrees naming the file.
         */
        public int xStart, xEnd, yStart, yEnd, lonDeg, latDeg;
        /**
         * Coordinates of the first pixel of the part: the tile edge, or the degree line where a
         * new file begins.
         */
        public double north, west;
    }

    // Splits the tile into the parts covered by each HGT file, row by row from north to south
    public final List tileSegments(int size, double tile_lat_top, double tile_lat_bottom, double tile_lon_left, double tile_lon_right) {
        List segments = new ArrayList();
        //Degrees of the file that contains the top left tile corner
        int top = floorInt(tile_lat_bottom);
        int left = floorInt(tile_lon_left);
        //Degrees of the file that contains the bottom right tile corner
        int bottom = floorInt(tile_lat_top);
        int right = floorInt(tile_lon_right);
        int lastY = 0;
        //Relative offsets of the topleft and bottomright tile corners
        int lastX = 0;
        int yEnd;
        int xEnd;
        if (right == left) {
            xEnd = size;
        } else {
            // Pixel column where the first file ends. For a 256-pixel tile from 6.5 to 7.5
            // degrees, left is 6 and xEnd = 256 * 0.5 / 1 = 128.
            xEnd = (int) (size * (left + 1 - tile_lon_left) / (tile_lon_right - tile_lon_left));
        }
        if (bottom == top) {
            yEnd = size;
        } else {
            // Pixel row where the first row of files ends. For 256 pixels from 46.25 down to
            // 45.75, top is 46 and yEnd = 256 * 0.25 / 0.5 = 128.
            yEnd = (int) (size * (tile_lat_bottom - top) / (tile_lat_bottom - tile_lat_top));
        }
        double north = tile_lat_bottom;
        double west = tile_lon_left;

        // Adds one segment per file. The loop moves east across a row of files, then restarts at
        // the western file one degree further south, until the southern file row is done.
        do {
            TileSegment seg = new TileSegment();
            seg.xStart = lastX;
            seg.yStart = lastY;
            seg.xEnd = xEnd;
            seg.yEnd = yEnd;
            seg.latDeg = top;
            seg.lonDeg = left;
            seg.north = north;
            seg.west = west;
            segments.add(seg);
            // Moving past the eastern file ends the current row of files.
            if (++left > right) {
                //Reset west-east tile direction
                left = floorInt(tile_lon_left);
                if (right == left) {
                    xEnd = size;
                } else {
                    xEnd = (int) (size * (left + 1 - tile_lon_left) / (tile_lon_right - tile_lon_left));
                }
                //Go to next (south) row of tiles
                if (--top < bottom) {
                    break;
                }
                // The next row of files starts where the previous one ended, and its yEnd is
                // recomputed from the new top.
                lastY = yEnd;
                if (bottom == top) {
                    yEnd = size;
                } else {
                    yEnd = (int) (size * (tile_lat_bottom - top) / (tile_lat_bottom - tile_lat_top));
                }
                lastX = 0;
                //Top left corner of current tile
                north = top + 0.99999999999;
                west = tile_lon_left;
                continue;
            }
            // The next file in the row starts where this one ended, at its integer western degree
            // line.
            lastX = xEnd;

            if (right == left) {
                xEnd = size;
            } else {
                xEnd = (int) (size * (left + 1 - tile_lon_left) / (tile_lon_right - tile_lon_left));
            }
            west = left;
        } while (true);
        return segments;
    }

    /**
     * Only the exact suffixes ".hgt" and ".HGT" match, so a mixed-case suffix such as ".Hgt" is
     * not listed.
     */
    public static boolean isHgtFile(File dir, String filename) {
        return filename.endsWith(".hgt") || filename.endsWith(".HGT");
    }

    public List listHgtTiles() {
        List MapPieces = new ArrayList();
        File FileDirectory = new File(Aplicacion.instance.settings.hgtDir);
        // File.listFiles returns null when the directory is missing or unreadable, which the check
        // below turns into an empty list.
        File[] files = FileDirectory.listFiles(HgtElevation::isHgtFile);
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                RouteLabelOverlay.LabelItem mp = new RouteLabelOverlay.LabelItem();
                MapPieces.add(mp);
                File f = files[i];
                String filename = f.getName();
                // Expects names laid out like N45E007: a hemisphere letter, two latitude digits, a
                // letter, then three longitude digits. A shorter name or non-digit degrees make
                // substring or parseDouble throw out of this method.
                String NorthorSouth = filename.substring(0, 1);
                String lat = filename.substring(1, 3);
                String EastorWest = filename.substring(3, 4);
                String lon = filename.substring(4, 7);
                int Neg1 = -1;
                if (NorthorSouth.equalsIgnoreCase("N"))
                    Neg1 = 1;
                int negOne2 = -1;
                if (EastorWest.equalsIgnoreCase("E"))
                    negOne2 = 1;
                // x values are latitudes and y values are longitudes. Point 0 is north-west, 1
                // south-east, 2 north-east and 3 south-west. S10 gives x1 = -10 and x0 = -9.
                mp.x0 = Neg1 * Double.parseDouble(lat) + 1.0D;
                mp.x1 = Neg1 * Double.parseDouble(lat);
                mp.x3 = mp.x1;
                mp.x2 = mp.x0;
                mp.y0 = negOne2 * Double.parseDouble(lon);
                mp.y2 = mp.y0 + 1.0D;
                mp.y3 = mp.y0;
                mp.y1 = mp.y2;
                mp.text = filename;
            }
        }
        return MapPieces;
    }

    public Bitmap renderHillshade(int tileSize, double tileLatTop, double tileLatBottom, double tileLonLeft, double tileLonRight, int hillshadeAlpha) {
        // Type 2 falls to the default branch of renderTile, which uses reliefColor.
        return renderTile(2, tileSize, tileLatTop, tileLatBottom, tileLonLeft, tileLonRight, hillshadeAlpha);
    }

    // type: 0 heightmap, 1 color ramp, otherwise hillshade
    public final Bitmap renderTile(int type, int tileSize, double tileLatTop, double tileLatBottom, double tileLonLeft, double tileLonRight, int hillshadeAlpha) {
        // The palette is built on first use.
        if (palette == null) initPalette();
        // Moves the alpha into the top byte: 128 becomes 0x80000000. Pixels that fail to render
        // get white at this alpha.
        int hshAlpha = hillshadeAlpha << 24;
        int defaultColor = 0xFFFFFF | hshAlpha;
        Bitmap bmHillShading = null;
        // sampleStep is the smallest pixel step between computed samples. Skipped pixels are
        // filled in by the final scaling.
        int sampleInterval = Aplicacion.instance.settings.sampleStep;
        int xx = sampleInterval;
        int yy = sampleInterval;
        byte[] bytes = new byte[0];
        RandomAccessFile raf = null;
        long lastIndex = 0;
        // Degrees per pixel. ver is positive when tileLatBottom is the northern edge, and latitude
        // is reduced by it for each row.
        double hor = (tileLonRight - tileLonLeft) / (tileSize - 1);
        double ver = (tileLatBottom - tileLatTop) / (tileSize - 1);
        boolean sampled = false;
        List segments = tileSegments(tileSize, tileLatTop, tileLatBottom, tileLonLeft, tileLonRight);
        for (int i = 0, segmentsSize = segments.size(); i < segmentsSize; i++) {
            TileSegment seg = (TileSegment) segments.get(i);
            double seglat = seg.north;
            double seglon = seg.west;
            // Each segment may need a different file, so the previous one is closed first.
            closeQuietly(raf);
            raf = null;
            String filename = String.format(Locale.US, "%c%02d%c%03d.HGT", (seglat >= 0) ? 'N' : 'S', Math.abs(seg.latDeg), (seglon >= 0) ? 'E' : 'W', Math.abs(seg.lonDeg));
            File file = new File(Aplicacion.instance.settings.hgtDir, filename);
            boolean exists = file.exists();
            // Files of 15 bytes or less are skipped, leaving their pixels transparent from
            // eraseColor.
            if (exists && file.length() > 15) {
                try {
                    raf = new RandomAccessFile(file, "r");
                } catch (FileNotFoundException e) {
                }
                if (raf != null) {
                    BigInteger fileLength = BigInteger.valueOf(file.length() / 2);
                    double gridSize = BigIntegerMath.sqrt(fileLength, RoundingMode.DOWN).intValue() - 1;
                    int gridPoints = (int) gridSize;
                    // The buffer holds 8 * gridSize bytes, about four rows: 9600 bytes against
                    // rows of 2402 bytes when gridSize is 1200. It is reallocated only when a file
                    // of another grid size appears.
                    if (bytes.length != gridSize * 2 * 4) {
                        bytes = new byte[(int) gridSize * 2 * 4];
                    }
                    // The step and the bitmap size come from the first readable file and are kept
                    // for all later segments.
                    if (bmHillShading == null) {
                        // Pixels per grid cell: for a 256-pixel tile spanning 0.1 degree, hor *
                        // 1200 is about 0.47, giving a step of 2 unless sampleStep is larger.
                        xx = (int) (1 / (hor * gridSize));
                        if (xx <= sampleInterval) xx = sampleInterval;
                        xx = roundStep(xx);
                        yy = (int) (1 / (ver * gridSize));
                        if (yy <= sampleInterval) yy = sampleInterval;
                        yy = roundStep(yy);
                        bmHillShading = BitmapUtils.createBitmap(tileSize / xx, tileSize / yy, Bitmap.Config.ARGB_8888);
                        bmHillShading.eraseColor(0);
                    }
                    float deltaX, deltaY;
                    // One grid cell in degrees. The two distances below are measured once at
                    // tileLatBottom and used for every pixel of this file.
                    double DX = 1.0 / gridPoints;
                    double DY = 1.0 / gridPoints;
                    float delatx_meters = (float) GeoMath.haversineDistance(tileLatBottom, tileLonLeft, tileLatBottom, tileLonLeft + DX);
                    float deltaYmeters = (float) GeoMath.haversineDistance(tileLatBottom, tileLonLeft, tileLatBottom + DY, tileLonLeft);
                    float h1, h2, h3, h4;//heights in the four corners
                    // lastIndex carries over from the previous file, so a lastEnd of -1 forces a
                    // fresh read for the first sample of each file.
                    long lastEnd = -1;
                    int r = yy;
                    loop:
                    for (int y = seg.yStart; y < seg.yEnd; ) {
                        int d = xx;
                        for (int x = seg.xStart; ; ) {
                            try {
                                // posX is the row position counted south from the file's northern
                                // edge, and posY is the column counted east. Both are in cells.
                                float posX = (float) ((seg.latDeg + 1 - seglat) * gridSize);
                                float posY = (float) ((seglon - seg.lonDeg) * gridSize);
                                long posX0 = (long) posX;
                                long posY0 = (long) posY;
                                //Four corners
                                long pos1 = posX0 * 2 * (gridPoints + 1L) + posY0 * 2;
                                // The right and lower neighbours fall back to the same column or
                                // row on the file's eastern or southern edge.
                                long pos2 = posY0 < gridPoints ? pos1 + 2 : pos1;
                                long pos3 = posX0 < gridPoints ? (posX0 + 1) * 2 * (gridPoints + 1L) + posY0 * 2 : pos1;
                                long pos4 = posY0 < gridPoints ? pos3 + 2 : pos3;
                                // A new window starts less than gridPoints bytes before pos1, and
                                // pos4 lies at most 2 * gridPoints + 4 bytes past pos1. A filled 8
                                // * gridPoints buffer therefore holds all four corners.
                                if (pos1 < lastIndex || pos4 > lastEnd - 1) {
                                    lastIndex = pos1 / gridPoints * gridPoints;
                                    raf.seek(lastIndex);
                                    lastEnd = lastIndex + raf.read(bytes);
                                }
                                pos1 -= lastIndex;
                                // Rebuilds a signed big-endian sample. Bytes 0x01 0x2C give 300
                                // and 0xFF 0xFE give -2. Masking the low byte keeps its sign bit
                                // from spreading.
                                h1 = (bytes[(int) pos1] << 8) | (bytes[(int) pos1 + 1] & 0xFF);
                                pos2 -= lastIndex;
                                h2 = (bytes[(int) pos2] << 8) | (bytes[(int) pos2 + 1] & 0xFF);
                                pos3 -= lastIndex;
                                h3 = (bytes[(int) pos3] << 8) | (bytes[(int) pos3 + 1] & 0xFF);
                                pos4 -= lastIndex;
                                h4 = (bytes[(int) pos4] << 8) | (bytes[(int) pos4 + 1] & 0xFF);

                                // If any corner is at or below -9999, all four take the lower-left
                                // value h3, so the point renders flat and does not count as
                                // sampled.
                                if (h3 <= -9999 || h4 <= -9999 || h2 <= -9999 || h1 <= -9999) {
                                    h4 = h3;
                                    h2 = h3;
                                    h1 = h3;
                                } else {
                                    sampled = true;
                                }
                                // deltaY is the eastward fraction in the cell and deltaX the
                                // weight of the top row, matching bilinearElevation.
                                deltaY = posY - posY0;
                                deltaX = 1.0F - posX + posX0;

                                int pixCol;
                                switch (type) {
                                    case 0:
                                        pixCol = grayShade(h3, h1, h4, h2, deltaY, deltaX, delatx_meters, deltaYmeters);
                                        // The value from grayShade is copied into the green and
                                        // red bytes as well, giving a gray at the requested alpha.
                                        pixCol |= pixCol << 8 | pixCol << 16 | hshAlpha;
                                        break;
                                    case 1:
                                        double level = slopeValue(h3, h1, h4, h2, deltaY, deltaX, delatx_meters, deltaYmeters);
                                        if (Aplicacion.instance.settings.smoothShading)
                                            pixCol = slopeColorAlternative(hillshadeAlpha, level);
                                        else pixCol = slopeColor(hillshadeAlpha, level);
                                        break;
                                    default:
                                        pixCol = reliefColor(h3, h1, h4, h2, deltaY, deltaX, delatx_meters, deltaYmeters);
                                }
                                // Each computed sample lands in the reduced bitmap at the pixel
                                // position divided by the step.
                                bmHillShading.setPixel(x / xx, y / yy, pixCol);
                            } catch (Exception e) {
                                bmHillShading.setPixel(x / xx, y / yy, defaultColor);
                            }
                            // The last column of the segment ends the row, and the last row ends
                            // the segment.
                            if (x == seg.xEnd - 1) {
                                if (y == seg.yEnd - 1) {
                                    break loop;
                                }
                                y += yy;
                                if (y >= seg.yEnd) {
                                    // The step is shortened so the last row is always drawn. With
                                    // yEnd 101 and step 3, y goes 99 to 102, so r = 1 and y = 100.
                                    r = yy - y + seg.yEnd - 1;
                                    y = seg.yEnd - 1;
                                }
                                // Latitude moves south by the rows actually stepped, and longitude
                                // goes back to the segment's western edge.
                                seglat -= r * ver;
                                seglon = seg.west;
                                break;
                            } else {
                                x += xx;
                                if (x >= seg.xEnd) {
                                    // With xEnd 128 and step 3, x goes 126 to 129, so d = 1 and x
                                    // = 127, which keeps the last column drawn.
                                    d = xx - x + seg.xEnd - 1;
                                    x = seg.xEnd - 1;
                                }
                                seglon += d * hor;
                            }
                        }
                    }
                }
            }
        }
        closeQuietly(raf);
        // The reduced bitmap is scaled back up to the full tile size.
        if (sampled && (xx > 1 || yy > 1)) {
            bmHillShading = Bitmap.createScaledBitmap(bmHillShading, tileSize, tileSize, true);
        }
        // No readable file, or no point with four valid corners, gives null.
        if (!sampled) return null;
        return bmHillShading;
    }


    /**
     * The first argument is passed as getElevation's latitude and the second as its longitude.
     */
    public float elevationAt(double longitude, double latitude, boolean inInt) {
        return getElevation(longitude, latitude);
    }

    /**
     * Fills altitudes[x][y] for the rows from xMin up to xMax and returns the highest value found.
     */
    public float fillElevations(float[][] altitudes, int xMin, int xMax, int tileSize,
                         double tileLatTop, double tileLatBottom, double tileLonLeft, double tileLonRight) {
        byte[] bytes = new byte[0];
        RandomAccessFile raf = null;
        long lastIndex = 0;
        // Starts at 0, so 0 is returned when no cell is written.
        float mx = 0.0F;
        double hor = (tileLonRight - tileLonLeft) / (tileSize - 1);
        double ver = (tileLatBottom - tileLatTop) / (tileSize - 1);
        List segments = tileSegments(tileSize, tileLatTop, tileLatBottom, tileLonLeft, tileLonRight);
        for (int i = 0, segmentsSize = segments.size(); i < segmentsSize; i++) {
            TileSegment tileSegment = (TileSegment) segments.get(i);
            double tileSegmentLatTop = tileSegment.north;
            double tileSegmentLonLeft = tileSegment.west;
            closeQuietly(raf);
            raf = null;
            // Unlike the renderers, the hemisphere letter comes from the segment's own degrees.
            String filename = String.format(Locale.US, "%c%02d%c%03d.HGT", (tileSegment.latDeg >= 0) ? 'N' : 'S', Math.abs(tileSegment.latDeg), (tileSegment.lonDeg >= 0) ? 'E' : 'W', Math.abs(tileSegment.lonDeg));
            File file = new File(Aplicacion.instance.settings.hgtDir, filename);
            boolean exists = file.exists();
            if (exists && file.length() > 15) {
                try {
                    raf = new RandomAccessFile(file, "r");
                } catch (FileNotFoundException e) {
                }
                if (raf != null) {
                    BigInteger fileLength = BigInteger.valueOf(file.length() / 2);
                    double gridSize = BigIntegerMath.sqrt(fileLength, RoundingMode.DOWN).intValue() - 1;
                    int gridPoints = (int) gridSize;
                    if (bytes.length != gridSize * 2 * 4) {
                        bytes = new byte[(int) gridSize * 2 * 4];
                    }
                    float height = 0.0F;
                    long lastEnd = -1;
                    // Only rows from xMin up to but not including xMax are filled. With xMin 64,
                    // xMax 128 and a segment covering rows 0 to 99, rows 64 to 99 are processed.
                    int y = Math.max(tileSegment.yStart, xMin);
                    while (y < tileSegment.yEnd) {
                        if (y >= xMax) {
                            break;
                        }
                        double lon = tileSegmentLonLeft;
                        // Latitude is worked out from the row index rather than accumulated, so
                        // starting partway into a segment still lands on the right latitude.
                        double lat = tileSegmentLatTop - (y - tileSegment.yStart) * ver;
                        int x = tileSegment.xStart;
                        while (x < tileSegment.xEnd) {
                            try {
                                float posX = (float) (((tileSegment.latDeg + 1) - lat) * ((gridSize)));
                                float posY = (float) ((lon - tileSegment.lonDeg) * ((gridSize)));
                                long posX0 = (long) posX;
                                long posY0 = (long) posY;
                                //Four corners
                                long pos1 = posX0 * 2 * (gridPoints + 1L) + posY0 * 2;
                                long pos2 = posY0 < gridPoints ? pos1 + 2 : pos1;
                                long pos3 = posX0 < gridPoints ? (posX0 + 1) * 2 * (gridPoints + 1L) + posY0 * 2 : pos1;
                                long pos4 = posY0 < gridPoints ? pos3 + 2 : pos3;

                                float h1, h2, h3, h4;//heights in the four corners
                                // Same buffered window as in renderTile. Every pixel is computed
                                // here, with no step.
                                if (pos1 < lastIndex || pos4 > lastEnd - 1) {
                                    try {
                                        lastIndex = pos1 / gridPoints * gridPoints;
                                        raf.seek(lastIndex);
                                        lastEnd = lastIndex + raf.read(bytes);

                                    } catch (Exception e) {
                                        // continue skips the increments at the bottom of the loop,
                                        // so this branch advances lon and x itself.
                                        altitudes[x][y] = -9999;
                                        lon += hor;
                                        x++;
                                        continue;
                                    }
                                }
                                pos1 -= lastIndex;
                                h1 = (bytes[(int) pos1] << 8) | (bytes[(int) pos1 + 1] & 0xFF);

                                pos2 -= lastIndex;
                                h2 = (bytes[(int) pos2] << 8) | (bytes[(int) pos2 + 1] & 0xFF);
                                pos3 -= lastIndex;
                                h3 = (bytes[(int) pos3] << 8) | (bytes[(int) pos3 + 1] & 0xFF);
                                pos4 -= lastIndex;
                                h4 = (bytes[(int) pos4] << 8) | (bytes[(int) pos4 + 1] & 0xFF);

                                // Void corners are handled as in renderTile: all four take h3.
                                if (h3 <= -9999 || h4 <= -9999 || h2 <= -9999 || h1 <= -9999) {
                                    h4 = h3;
                                    h2 = h3;
                                    h1 = h3;
                                }
                                float dy = posY - posY0;
                                float dx = 1 - (posX - posX0);
                                height = interpolate(h3, h1, h4, h2, dy, dx);
                                // Negative results are stored as 0 and never raise mx.
                                if (height < 0) height = 0;
                                altitudes[x][y] = height;
                                if (height > mx) mx = height;
                            } catch (Exception e) {
                                // Cells that throw hold -9999. Cells outside every readable file
                                // are left as they were.
                                altitudes[x][y] = -9999;
                            }
                            lon += hor;
                            x++;
                        }
                        y++;
                    }
                }
            }
        }
        closeQuietly(raf);
        return mx;
    }

    public Bitmap renderHeightmap(int tileSize, double tileLatTop, double tileLatBottom, double tileLonLeft, double tileLonRight, int hillshadeAlpha) {
        return renderTile(0, tileSize, tileLatTop, tileLatBottom, tileLonLeft, tileLonRight, hillshadeAlpha);
    }

    public Bitmap renderAlphaTile(int tileSize, double tileLatTop, double tileLatBottom, double tileLonLeft, double tileLonRight, int hillshadeAlpha) {
        // Same stepping and buffering as renderTile, but only the top-left sample is read and it
        // is mapped straight to a palette color.
        if (palette == null) initPalette();
        int hshAlpha = hillshadeAlpha << 24;
        int defaultColor = 0xFFFFFF | hshAlpha;
        Bitmap bmHillShading = null;
        int sampleInterval = Aplicacion.instance.settings.sampleStep;
        int xx = sampleInterval;
        int yy = sampleInterval;
        byte[] bytes = new byte[0];
        RandomAccessFile raf = null;
        long lastIndex = 0;
        boolean sampled = false;
        double hor = (tileLonRight - tileLonLeft) / (tileSize - 1);
        double ver = (tileLatBottom - tileLatTop) / (tileSize - 1);

        List segments = tileSegments(tileSize, tileLatTop, tileLatBottom, tileLonLeft, tileLonRight);
        for (int i = 0, segmentsSize = segments.size(); i < segmentsSize; i++) {
            TileSegment tileSegment = (TileSegment) segments.get(i);
            double tileSegmentLatTopLeft = tileSegment.north;
            double tileSegmentLonTopLeft = tileSegment.west;
            closeQuietly(raf);
            raf = null;
            String filename = String.format(Locale.US, "%c%02d%c%03d.HGT", (tileSegmentLatTopLeft >= 0) ? 'N' : 'S', Math.abs(tileSegment.latDeg), (tileSegmentLonTopLeft >= 0) ? 'E' : 'W', Math.abs(tileSegment.lonDeg));
            File file = new File(Aplicacion.instance.settings.hgtDir, filename);
            boolean exists = file.exists();
            if (exists && file.length() > 15) {
                try {
                    raf = new RandomAccessFile(file, "r");
                } catch (FileNotFoundException e) {
                }
                if (raf != null) {
                    BigInteger fileLength = BigInteger.valueOf(file.length() / 2);
                    double gridSize = BigIntegerMath.sqrt(fileLength, RoundingMode.DOWN).intValue() - 1;
                    int gridPoints = (int) gridSize;
                    if (bytes.length != gridSize * 2 * 4) {
                        bytes = new byte[(int) gridSize * 2 * 4];
                    }
                    if (bmHillShading == null) {
                        xx = (int) (1 / (hor * gridSize));
                        if (xx <= sampleInterval) xx = sampleInterval;
                        xx = roundStep(xx);
                        yy = (int) (1 / (ver * gridSize));
                        if (yy <= sampleInterval) yy = sampleInterval;
                        yy = roundStep(yy);
                        bmHillShading = BitmapUtils.createBitmap(tileSize / xx, tileSize / yy, Bitmap.Config.ARGB_8888);
                        bmHillShading.eraseColor(0);
                    }
                    double lon = tileSegmentLonTopLeft;
                    double lat = tileSegmentLatTopLeft;
                    long lastEnd = -1;
                    int r = yy;
                    loop:
                    for (int y = tileSegment.yStart; y < tileSegment.yEnd; ) {
                        int d = xx;
                        for (int x = tileSegment.xStart; ; ) {
                            try {
                                float posX = (float) (((tileSegment.latDeg + 1) - lat) * (gridSize));
                                float posY = (float) ((lon - tileSegment.lonDeg) * (gridSize));
                                long posX0 = (long) posX;
                                long posY0 = (long) posY;
                                long pos1 = posX0 * 2 * (gridPoints + 1L) + posY0 * 2;
                                // One sample needs only pos1 to fall inside the window.
                                if (pos1 < lastIndex || pos1 > lastEnd - 1) {
                                    lastIndex = pos1 / gridPoints * gridPoints;
                                    lastEnd = lastIndex + gridPoints * 4L;
                                    raf.seek(lastIndex);
                                    lastEnd = lastIndex + raf.read(bytes);
                                    // sampled is set whenever a window is read, not only when the
                                    // samples are valid.
                                    sampled = true;
                                }
                                pos1 -= lastIndex;
                                int h1 = ((bytes[(int) pos1] << 8) | (bytes[(int) pos1 + 1] & 0xFF));
                                // Multiplying before dividing keeps integer precision. With 256
                                // palette entries and a maximum of 4000, a height of 1000 gives
                                // index 64.
                                h1 *= ColorPalette.palette.length;
                                h1 /= Aplicacion.instance.settings.maxReliefAltitude;
                                if (h1 < 0) h1 = 0;
                                // Heights below 0 use the first entry, and those at or above the
                                // maximum use the last.
                                if (h1 >= palette.length) h1 = palette.length - 1;
                                h1 = palette[h1];
                                // The AND keeps the palette entry's RGB and combines the alphas,
                                // so an opaque entry comes out at hillshadeAlpha.
                                bmHillShading.setPixel(x / xx, y / yy, defaultColor & h1);
                            } catch (Exception e) {
                                bmHillShading.setPixel(x / xx, y / yy, defaultColor);
                            }
                            if (x == tileSegment.xEnd - 1) {
                                if (y == tileSegment.yEnd - 1) {
                                    break loop;
                                }
                                y += yy;
                                if (y >= tileSegment.yEnd) {
                                    r = yy - y + tileSegment.yEnd - 1;
                                    y = tileSegment.yEnd - 1;
                                }
                                lon = tileSegment.west;
                                lat -= r * ver;
                                break;
                            } else {
                                x += xx;
                                if (x >= tileSegment.xEnd) {
                                    d = xx - x + tileSegment.xEnd - 1;
                                    x = tileSegment.xEnd - 1;
                                }
                                lon += d * hor;
                            }
                        }
                    }
                }
            }
        }
        closeQuietly(raf);
        // As in renderTile, the reduced bitmap is scaled to the full tile size, and null is
        // returned when nothing was read.
        if (sampled && (xx > 1 || yy > 1)) {
            bmHillShading = Bitmap.createScaledBitmap(bmHillShading, tileSize, tileSize, true);
        }
        if (!sampled) return null;
        return bmHillShading;
    }

    public Bitmap renderColorRamp(int tileSize, double tileLatTop, double tileLatBottom, double tileLonLeft, double tileLonRight, int hillshadeAlpha) {
        return renderTile(1, tileSize, tileLatTop, tileLatBottom, tileLonLeft, tileLonRight, hillshadeAlpha);
    }
}
