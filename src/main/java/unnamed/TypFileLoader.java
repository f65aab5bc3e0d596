/*
 * Decodes a style sub-file inside a Garmin IMG container into drawing descriptions for points,
 * polylines and polygons. init reads the header at initialOffset and fills the public offset,
 * record size and count fields. fullInit then uses those fields: it builds the priorities map from
 * the extended section, then decodes each section's index records, which hold a type code and a
 * little-endian offset into that section's data area. Each reader seeks with its own FileContext,
 * collects descriptions in a SparseArray keyed by type, and hands a non-empty result to the
 * matching static ImgConstants setter.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.util.SparseArray;

import com.obdera.oruxmaps.Aplicacion;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

import org.free.garminimg.GarminContext;
import org.free.garminimg.ImgFileBag;
import org.free.garminimg.ImgSubFile;
import org.free.garminimg.utils.CustomPaint;
import org.free.garminimg.utils.ImgConstants;

public class TypFileLoader extends ImgSubFile {
    /**
     * Extended section: its record count, absolute offset and record size are read last in init
     * and consumed by readPriorities.
     */
    public long extendedCount;
    public long extendedOffset;
    public int extendedRecordSize;
    /**
     * Maps a type key to the rank at which readPriorities met it, starting at 2 and growing by one
     * per type; readPolygonTypes turns these ranks into polygon priorities.
     */
    public final HashMap<Integer, Integer> priorities = new HashMap<>();
    /**
     * The point, polygon and line groups each hold a data area offset, an index offset, an index
     * record size and the number of index records derived from them in init.
     */
    public long poiCount;
    public long poiDataOffset;
    public long poiIndexOffset;
    public int poiRecordSize;
    public long polygonCount;
    public long polygonDataOffset;
    public long polygonIndexOffset;
    public int polygonRecordSize;
    public long lineCount;
    public long lineDataOffset;
    public long lineIndexOffset;
    public int lineRecordSize;
    public final GarminContext gContext = Aplicacion.instance.getGarminContext();

    @Override
    public void init() throws IOException {
        FileContext context = new FileContext();
        superInit(context);
        seek(this.initialOffset, context);
        // The first byte at the sub-file start is read and dropped; reading then resumes 23 bytes
        // in, where the section table begins.
        readByte(context);
        seek(this.initialOffset + 23, context);
        // Each data area offset is followed by a 32-bit value that is skipped; two 32-bit values
        // are skipped after the polygon offset.
        this.poiDataOffset = readUInt32(context);
        readUInt32(context);
        this.lineDataOffset = readUInt32(context);
        readUInt32(context);
        this.polygonDataOffset = readUInt32(context);
        readUInt32(context);
        readUInt32(context);
        this.poiIndexOffset = readUInt32(context);
        // Index fields come as offset, record size, then total index length in bytes, and the
        // count is length divided by record size: 300 bytes of 3-byte records gives poiCount 100.
        // A size of 0 or less still consumes the length, so the following fields stay aligned, and
        // leaves the count at 0.
        this.poiRecordSize = readInt16(context);
        if (this.poiRecordSize > 0) {
            this.poiCount = readUInt32(context) / ((long) this.poiRecordSize);
        } else {
            readUInt32(context);
        }
        this.lineIndexOffset = readUInt32(context);
        this.lineRecordSize = readInt16(context);
        if (this.lineRecordSize > 0) {
            this.lineCount = readUInt32(context) / ((long) this.lineRecordSize);
        } else {
            readUInt32(context);
        }
        this.polygonIndexOffset = readUInt32(context);
        // Unlike the other sections, the polygon record size is a single byte followed by one
        // skipped byte, which together span the same two bytes as a 16-bit size.
        this.polygonRecordSize = readByte(context);
        readByte(context);
        if (this.polygonRecordSize > 0) {
            this.polygonCount = readUInt32(context) / ((long) this.polygonRecordSize);
        } else {
            readUInt32(context);
        }
        this.extendedOffset = readUInt32(context);
        // A non-positive extended record size leaves extendedCount at 0 and the final length
        // unread, since nothing is read after it.
        this.extendedRecordSize = readInt16(context);
        if (this.extendedRecordSize > 0) {
            this.extendedCount = readUInt32(context) / ((long) this.extendedRecordSize);
        }
    }

    public TypFileLoader(String mapName, String fileName, int fileDescOffset, int fileDescLength, int initialOffset, ImgFileBag imgFile) {
        super(mapName, fileName, fileDescOffset, fileDescLength, initialOffset, imgFile);
    }

    /**
     * Reads the optional trailer after a style and returns {flag bits, first color, second color}.
     * Both colors default to opaque black (-16777216 is 0xFF000000), and nothing is read when
     * flagExtPen is false. Any exception is swallowed, so the caller gets whatever was decoded
     * before it.
     */
    public final int[] readPenColors(FileContext context, boolean flagExtPen, boolean flagSkipBitmap) {
        int flag;
        int[] colors = {0, -16777216, -16777216};
        if (flagExtPen) {
            try {
                // A length-prefixed block is skipped first. An even first byte is joined with the
                // next byte into a 16-bit value, and each byte then counts 4 units; an odd one
                // counts 2. For example, a first byte of 7 leaves 6 units, so at most three bytes
                // are skipped, fewer if the inner loop meets a zero byte.
                if (flagSkipBitmap) {
                    int width = readByte(context);
                    if ((width & 1) == 0) {
                        width = width | (readByte(context) << 8);
                        flag = 2;
                    } else {
                        flag = 1;
                    }
                    int width2 = width - flag;
                    while (width2 > 0) {
                        readByte(context);
                        width2 -= flag * 2;
                        while (width2 > 0) {
                            width2 -= flag * 2;
                            if (readByte(context) == 0) {
                                break;
                            }
                        }
                    }
                }
                // The low three bits go out unchanged as colors[0]. Bits 8 and 16 each announce a
                // color stored blue, green, red, which Color.rgb turns into an opaque color.
                int flag2 = readByte(context);
                colors[0] = flag2 & 7;
                if ((flag2 & 8) > 0) {
                    int blue = readByte(context);
                    int green = readByte(context);
                    colors[1] = Color.rgb(readByte(context), green, blue);
                }
                if ((flag2 & 16) > 0) {
                    int blue2 = readByte(context);
                    int green2 = readByte(context);
                    colors[2] = Color.rgb(readByte(context), green2, blue2);
                }
            } catch (Exception e) {
            }
        }
        return colors;
    }

    /**
     * Decodes palette indices into an int[height][width] of colors from the given palette,
     * starting at the current context position. bitsPerPixel 0 and 32 read one packed byte at a
     * time, 16 reads 16-bit words, and any other value returns an all-zero bitmap without reading.
     */
    public final int[][] readBitmapPixels(int bitmapWidth, int bitmapHeight, int bitsPerPixel, int[] colors, FileContext context) throws IOException {
        int bitsPerEntry;
        int mask = 255;
        int[][] bitmap = (int[][]) Array.newInstance(Integer.TYPE, new int[]{bitmapHeight, bitmapWidth});
        // A 32-bit style whose palette is not one entry per pixel is decoded like a 16-bit one.
        if (bitsPerPixel == 32 && colors.length != bitmapHeight * bitmapWidth) {
            bitsPerPixel = 16;
        }
        // The index width follows the palette size: fewer than 2 entries gives 1 bit, fewer than 4
        // gives 2, fewer than 16 gives 4, and otherwise 8 with the default mask 255.
        if (bitsPerPixel == 0 || bitsPerPixel == 32) {
            if (colors.length < 2) {
                bitsPerEntry = 1;
                mask = 1;
            } else if (colors.length < 4) {
                bitsPerEntry = 2;
                mask = 3;
            } else if (colors.length < 16) {
                bitsPerEntry = 4;
                mask = 15;
            } else {
                bitsPerEntry = 8;
            }
        } else {
            if (bitsPerPixel != 16) {
                return bitmap;
            }
            int pixelsPerByte;
            // There is no 1-bit case here. A 16-bit palette from readColorTable carries an extra
            // transparent entry, so 3 stored colors become 4 and select 4-bit indices.
            if (colors.length < 4) {
                bitsPerEntry = 2;
                mask = 3;
                pixelsPerByte = 4;
            } else if (colors.length < 16) {
                bitsPerEntry = 4;
                mask = 15;
                pixelsPerByte = 2;
            } else {
                bitsPerEntry = 8;
                pixelsPerByte = 1;
            }
            int bitsPerRow = bitmapWidth * bitsPerEntry;
            // This works out to the row width in bytes, rounded up: width 10 at 4 bits is 40 bits,
            // or 5 bytes.
            int bytesPerRow = bitmapHeight * (bitsPerRow / 8 + (bitsPerRow % 8 == 0 ? 0 : 1)) / bitmapHeight;
            // with an odd number of bytes per row the last byte is read alone instead of as a 16-bit word
            boolean paddingByte = bytesPerRow % 2 == 1;
            for (int row = 0; row < bitmapHeight; row++) {
                int col = 0;
                while (col < bitmapWidth) {
                    // Each 16-bit word supplies up to pixelsPerByte*2 pixels, lowest bits first.
                    // With width 10 at 4 bits, a row reads words for columns 0-3 and 4-7, then at
                    // column 8 (8/2 equals 5-1) reads a single byte for the last two pixels.
                    int data = (paddingByte && col / pixelsPerByte == bytesPerRow - 1) ? readByte(context) : readInt16(context);
                    int j = 0;
                    while (j < pixelsPerByte * 2 && col < bitmapWidth) {
                        int shift = j * bitsPerEntry;
                        bitmap[row][col] = colors[(data & (mask << shift)) >> shift];
                        j++;
                        col++;
                    }
                }
            }
            return bitmap;
        }
        // Byte path: each byte yields 8/bitsPerEntry pixels starting from its lowest bits, so at 4
        // bits the byte 0x3A gives colors[10] then colors[3]. Every row starts on a fresh byte, so
        // unused bits at the end of a row are dropped.
        for (int row2 = 0; row2 < bitmapHeight; row2++) {
            int col2 = 0;
            while (col2 < bitmapWidth) {
                int data2 = readByte(context);
                int j2 = 0;
                while (j2 < 8 / bitsPerEntry && col2 < bitmapWidth) {
                    int shift = j2 * bitsPerEntry;
                    bitmap[row2][col2] = colors[((mask << shift) & data2) >> shift];
                    j2++;
                    col2++;
                }
            }
        }
        return bitmap;
    }

    /**
     * Builds a palette of colorCount entries. Up to 16 bits per pixel, each entry is three bytes
     * (blue, green, red) made opaque by adding -16777216. At exactly 16, one more entry holding 0,
     * a fully transparent color, is appended. A bitsPerPixel above 16 other than 32 returns
     * colorCount zeros without reading.
     */
    public final int[] readColorTable(int colorCount, int bitsPerPixel, FileContext context) throws IOException {
        int[] colors = new int[(bitsPerPixel != 16 ? colorCount : colorCount + 1)];
        if (bitsPerPixel <= 16) {
            for (int i = 0; i < colorCount; i++) {
                colors[i] = (readByte(context) - 16777216) + (readByte(context) << 8) + (readByte(context) << 16);
            }
            if (bitsPerPixel == 16) {
                colors[colorCount] = 0;
            }
        } else if (bitsPerPixel == 32) {
            // colors alternate between carrying a full alpha byte and packing the alpha into the color itself
            boolean flag = true;
            int alpha = 0;
            for (int i = 0; i < colorCount; i++) {
                // Three bytes build a 24-bit value, low byte first.
                int color = readByte(context) + (readByte(context) << 8) + (readByte(context) << 16);
                int alphaBits;
                if (flag) {
                    alpha = readByte(context);
                    // The alpha byte's low nibble is inverted and scaled to 0-255: a nibble of 0
                    // gives 255 (opaque) and 15 gives 0 (transparent).
                    alphaBits = ((15 - alpha) & 15) * 255 / 15 << 24;
                } else {
                    // The second color of a pair reads no alpha byte. The top 4 bits of its 24-bit
                    // value become the inverted, scaled alpha, the remaining 20 bits move up 4,
                    // and the high nibble of the previous alpha byte fills the low 4 bits. A pair
                    // thus takes 7 bytes.
                    color = ((color & 1048575) << 4) + (((15 - (color >> 20)) & 15) * 255 / 15 << 24);
                    alphaBits = alpha >> 4;
                }
                flag = !flag;
                colors[i] = color + alphaBits;
            }
        }
        return colors;
    }

    /**
     * Reads number three-byte colors, blue first, each made opaque; the bytes 0x10, 0x20, 0x30
     * give 0xFF302010.
     */
    public final int[] readRgbColors(int number, FileContext context) throws IOException {
        int[] colors = new int[number];
        for (int i = 0; i < number; i++) {
            colors[i] = (readByte(context) - 16777216) + (readByte(context) << 8) + (readByte(context) << 16);
        }
        return colors;
    }

    /**
     * Scans the extended section, which needs records of at least two bytes: one id byte followed
     * by a bitmask. A record with any nonzero mask byte yields one type per set bit, while an
     * all-zero mask records the id itself if it is above 0. Each new type gets the next counter
     * value, so the first gets 2, and a type seen again is overwritten with its later rank. The
     * map is never cleared, so a second call adds to it.
     */
    public final void readPriorities() throws IOException {
        if (this.extendedRecordSize > 1) {
            FileContext context = new FileContext();
            int[] buffer = new int[(this.extendedRecordSize - 1)];
            int counter = 1;
            for (int record = 0; ((long) record) < this.extendedCount; record++) {
                /**
                 * Each record is reached by an absolute seek, so a short record cannot shift the
                 * next one.
                 */
                seek(this.extendedOffset + (((long) record) * ((long) this.extendedRecordSize)), context);
                int id = readByte(context);
                int sum = 0;
                for (int i = 1; i < this.extendedRecordSize; i++) {
                    int item = readByte(context);
                    buffer[i - 1] = item;
                    sum += item;
                }
                if (sum > 0) {
                    // every set bit marks an extended type; priorities follow the reading order
                    int id2 = (id << 8) + 65536;
                    for (int i = 1; i < this.extendedRecordSize; i++) {
                        int item2 = buffer[i - 1];
                        for (int j = 0; j < 8; j++) {
                            if ((item2 & (1 << j)) > 0) {
                                counter++;
                                this.priorities.put(id2 + j + ((i - 1) * 8), counter);
                            }
                        }
                    }
                } else if (id > 0) {
                    counter++;
                    this.priorities.put(id, counter);
                }
            }
        }
    }

    /**
     * Decodes every point index record into a PointDescription keyed by (type << 8) + subType, and
     * installs the set with ImgConstants.setPointTypes when it is non-empty.
     */
    public final void readPoiTypes() {
        FileContext context = new FileContext();
        // The bytes after the 2-byte type code in each index record form the data offset.
        int length = this.poiRecordSize - 2;
        SparseArray<ImgConstants.PointDescription> colorsMap = new SparseArray<>();
        for (long i = 0; i < this.poiCount; i++) {
            int subType;
            int type;
            boolean flagExtPen;
            boolean flagSkipBitmap;
            int bitmapWidth;
            int bitmapHeight;
            int colorCount;
            int bitsPerPixel;
            try {
                seek(this.poiIndexOffset + (this.poiRecordSize * i), context);
                int index = readInt16(context);
                // The index holds subType in its low five bits and type above them: 2629 gives
                // subType 5 and type 82, so the key is (82 << 8) + 5 = 20997.
                subType = index % 32;
                type = index / 32;
                long dataOffset = 0;
                for (int j = 0; j < length; j++) {
                    // This is a little-endian offset relative to poiDataOffset; with 4-byte
                    // records, the two bytes b0 and b1 give b0 + (b1 << 8).
                    dataOffset += ((long) readByte(context)) << (j * 8);
                }
                seek(this.poiDataOffset + dataOffset, context);
                // The style header is a flag byte (bit 8 enables trailer colors, bit 4 skips a
                // block before them), then width, height, palette size and bits per pixel.
                int flags = readByte(context);
                flagExtPen = (flags & 8) > 0;
                flagSkipBitmap = (flags & 4) > 0;
                bitmapWidth = readByte(context);
                bitmapHeight = readByte(context);
                colorCount = readByte(context);
                bitsPerPixel = readByte(context);
                // A zero palette size is accepted only for 32-bit styles, which then get one
                // palette entry per pixel and so take the byte path in readBitmapPixels. Other
                // zero-palette records and empty bitmaps are skipped. A 32-bit style with an
                // explicit palette is decoded as 16-bit unless that palette's size equals width
                // times height.
                if (colorCount == 0) {
                    if (bitsPerPixel != 32) {
                        continue;
                    }
                    colorCount = bitmapWidth * bitmapHeight;
                    if (colorCount <= 0) {
                        continue;
                    }
                }
            } catch (IOException e) {
                // a read error in the index or header stops the scan
                Log.e("oruxmaps -TypSubFile->", "error parsing typ Pois");
                // An IOException here ends the whole scan, while failures in the second try drop
                // only the current record.
                break;
            }
            try {
                // Palette, pixels and trailer are read in file order from the position the header
                // left.
                int[] colors = readColorTable(colorCount, bitsPerPixel, context);
                int[][] bitmapPixels = readBitmapPixels(bitmapWidth, bitmapHeight, bitsPerPixel, colors, context);
                int type2 = (type << 8) + subType;
                int[] penColors = readPenColors(context, flagExtPen, flagSkipBitmap);
                colorsMap.put(type2, new ImgConstants.PointDescription(type2, "", bitmapPixels, false, true, type2, penColors[0], penColors[1], penColors[2]));
            } catch (Exception e2) {
                Log.e("oruxmaps -TypSubFile->", "error parsing typ Pois");
            }
        }
        // An empty result never reaches the setter.
        if (colorsMap.size() > 0) {
            ImgConstants.setPointTypes(colorsMap);
        }
    }

    @Override
    public void fullInit() throws IOException {
        readPriorities();
        readPoiTypes();
        readPolygonTypes();
        readPolylineTypes();
    }

    /**
     * Decodes line styles into PolylineDescriptions. The whole loop shares one try, so the first
     * error stops the scan, but whatever was decoded so far is still installed.
     */
    public final void readPolylineTypes() {
        FileContext context = new FileContext();
        SparseArray<org.free.garminimg.utils.ImgConstants.PolylineDescription> colorsMap = new SparseArray<>();
        int length = this.lineRecordSize - 2;
        try {
            for (long i = 0; i < this.lineCount; i++) {
                seek(this.lineIndexOffset + (this.lineRecordSize * i), context);
                int index = readInt16(context);
                int subType = index % 32;
                int type = index / 32;
                long dataOffset = 0;
                for (int j = 0; j < length; j++) {
                    dataOffset += ((long) readByte(context)) << (j * 8);
                }
                seek(this.lineDataOffset + dataOffset, context);
                // The low three bits of the first byte pick the color layout. The rest, width/8,
                // is the number of pattern rows, with 0 meaning a plain stroke; for example, 0x21
                // gives layout 1 and 4 rows of 4 bytes.
                int width = readByte(context);
                int flags = readByte(context);
                // Bit 1 is passed to readPenColors as its skip-block flag, and bit 4 enables the
                // trailer colors.
                boolean flagSolid = (flags & 1) > 0;
                boolean flagExtPen = (flags & 4) > 0;
                int border = width % 8;
                int penType = border % 8;
                int[] colors;

                // colors[0] is the border or 0-bit color and colors[1] the main or 1-bit color.
                // Where two are stored they are swapped into that order, and some layouts read
                // extra colors they then drop. Layouts 3, 6 and 7 use 0 (transparent) as
                // colors[0], and layouts 2 and 4 skip the record.
                switch (penType) {
                    case 0: {
                        int[] read = readRgbColors(2, context);
                        colors = new int[]{read[1], read[0]};
                        break;
                    }
                    case 1: {
                        int[] read = readRgbColors(4, context);
                        colors = new int[]{read[1], read[0]};
                        break;
                    }
                    case 3:
                        colors = new int[]{0, readRgbColors(3, context)[0]};
                        break;
                    case 5: {
                        int[] read = readRgbColors(3, context);
                        colors = new int[]{read[1], read[0]};
                        break;
                    }
                    case 6:
                        colors = new int[]{0, readRgbColors(1, context)[0]};
                        break;
                    case 7:
                        colors = new int[]{0, readRgbColors(2, context)[0]};
                        break;
                    default:
                        continue;
                }

                ImgConstants.PolylinePainter painter;
                int extent = width / 8;
                // A plain stroke reads a pen width byte, then, only for layouts 0, 1, 3 and 5, a
                // border width byte; both widths are scaled by GarminContext.density. A nonzero
                // border gives a DoublePolylinePainter with the border paint first; otherwise the
                // result is a SimplePolylinePainter.
                if (extent * 4 == 0) {
                    Paint borderPaint = null;
                    int penWidth = readByte(context);
                    if (penType == 0 || penType == 1 || penType == 3 || penType == 5) {
                        // border is reused here: it held the layout bits and now holds the border
                        // width.
                        border = readByte(context);
                    } else {
                        border = 0;
                    }
                    if (border != 0) {
                        borderPaint = new Paint();
                        borderPaint.setAntiAlias(true);
                        borderPaint.setStrokeWidth(((float) border) * GarminContext.density);
                        borderPaint.setColor(colors[0]);
                        borderPaint.setStyle(Paint.Style.STROKE);
                        borderPaint.setStrokeJoin(Paint.Join.MITER);
                        borderPaint.setStrokeMiter(4.0f);
                    }
                    Paint p = new Paint();
                    p.setAntiAlias(true);
                    p.setStrokeWidth(((float) penWidth) * GarminContext.density);
                    p.setColor(colors[1]);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeJoin(Paint.Join.MITER);
                    p.setStrokeMiter(4.0f);
                    if (border == 0) {
                        painter = new org.free.garminimg.utils.ImgConstants.SimplePolylinePainter(p);
                    } else {
                        painter = new org.free.garminimg.utils.ImgConstants.DoublePolylinePainter(borderPaint, p);
                    }
                } else {
                    int length2 = (extent * 4) / 4;
                    // The pattern bitmap is 32 pixels wide, with one row per 4 bytes read.
                    int[][] pixels = (int[][]) Array.newInstance(Integer.TYPE, new int[]{length2, 32});
                    // pattern rows are stored bottom-up, one bit per pixel
                    for (int x = 0; x < length2; x++) {
                        for (int part = 0; part < 4; part++) {
                            int data = readByte(context);
                            // Bit b of each byte becomes pixel part*8+b, so a byte's lowest bit is
                            // its leftmost pixel; a set bit picks colors[1] and a clear one
                            // colors[0].
                            pixels[pixels.length - x - 1][(part * 8) + 7] = colors[(data & 0x80) >> 7];
                            pixels[pixels.length - x - 1][(part * 8) + 6] = colors[(data & 64) >> 6];
                            pixels[pixels.length - x - 1][(part * 8) + 5] = colors[(data & 32) >> 5];
                            pixels[pixels.length - x - 1][(part * 8) + 4] = colors[(data & 0x10) >> 4];
                            pixels[pixels.length - x - 1][(part * 8) + 3] = colors[(data & 8) >> 3];
                            pixels[pixels.length - x - 1][(part * 8) + 2] = colors[(data & 4) >> 2];
                            pixels[pixels.length - x - 1][(part * 8) + 1] = colors[(data & 2) >> 1];
                            pixels[pixels.length - x - 1][(part * 8) + 0] = colors[(data & 1)];
                        }
                    }
                    Bitmap bitmap = BitmapFactoryHelper.createBitmap(32, length2, Bitmap.Config.ARGB_8888);
                    for (int x2 = 0; x2 < length2; x2++) {
                        bitmap.setPixels(pixels[x2], 0, 32, 0, x2, 32, 1);
                    }
                    // The pattern is scaled by density, with filtering, before it becomes a
                    // BitmapPolylinePainter.
                    int width_ = (int) (((float) bitmap.getWidth()) * GarminContext.density);
                    int height = (int) (((float) bitmap.getHeight()) * GarminContext.density);
                    Bitmap width_bitmap = Bitmap.createScaledBitmap(bitmap, width_, height, true);
                    painter = new org.free.garminimg.utils.ImgConstants.BitmapPolylinePainter(width_bitmap);
                }
                // Only types from 256 up keep their subType in the key; lower types use the bare
                // type. For example, index 64 gives key 2, and index 8224 (type 257) gives
                // 0x10100.
                int subType2 = type >= 256 ? (type << 8) + subType : type;
                // The trailer is read after the pen or pattern data, and a later record with the
                // same key replaces the earlier one.
                int[] penColors = readPenColors(context, flagExtPen, flagSolid);
                colorsMap.put(subType2, new org.free.garminimg.utils.ImgConstants.PolylineDescription(subType2, "", false, painter, subType2, penColors[0], penColors[1], penColors[2]));
            }
        } catch (Exception e) {
            Log.e("oruxmaps -TypSubFile->", "error parsing typ Polylines");
        }
        if (colorsMap.size() > 0) {
            ImgConstants.setPolylineTypes(colorsMap);
        }
    }

    /**
     * Decodes area styles into PolygonDescriptions filled by a 32x32 CustomPaint, gives those
     * named in priorities a priority, and installs them. Each record has its own try, so a failure
     * drops only that record.
     */
    public final void readPolygonTypes() {
        FileContext context = new FileContext();
        SparseArray<ImgConstants.PolygonDescription> colorsMap = new SparseArray<>();
        SparseArray<ImgConstants.PolygonDescription> finalMap = new SparseArray<>();
        int length = this.polygonRecordSize - 2;
        for (long i = 0; i < this.polygonCount; i++) {
            try {
                seek(this.polygonIndexOffset + (this.polygonRecordSize * i), context);
                int index = readInt16(context);
                int subType = index % 32;
                int type = index / 32;
                long dataOffset = 0;
                for (int j = 0; j < length; j++) {
                    dataOffset += ((long) readByte(context)) << (j * 8);
                }
                seek(this.polygonDataOffset + dataOffset, context);
                // The low four bits pick the color layout; bit 16 is passed as readPenColors'
                // skip-block flag, and bit 32 enables trailer colors.
                int flags = readByte(context);
                boolean flagExtPen = (flags & 32) > 0;
                boolean flagSolid = (flags & 16) > 0;
                int border = flags & 15;
                int[] colors;
                // Layouts 6 and 7 yield a single color. Layouts 8, 9 and 13 keep the first two
                // stored colors, swapped, and 11, 14 and 15 put 0 (transparent) before the first
                // stored one. Any layout not listed, such as 0 to 5, 10 or 12, skips the record.
                switch (border) {
                    case 6:
                        colors = readRgbColors(1, context);
                        break;
                    case 7:
                        colors = new int[]{readRgbColors(2, context)[0]};
                        break;
                    case 8:
                        colors = readRgbColors(2, context);
                        colors = new int[]{colors[1], colors[0]};
                        break;
                    case 9:
                        colors = readRgbColors(4, context);
                        colors = new int[]{colors[1], colors[0]};
                        break;
                    case 11:
                        colors = new int[]{0, readRgbColors(3, context)[0]};
                        break;
                    case 13:
                        colors = readRgbColors(3, context);
                        colors = new int[]{colors[1], colors[0]};
                        break;
                    case 14:
                        colors = new int[]{0, readRgbColors(1, context)[0]};
                        break;
                    case 15:
                        colors = new int[]{0, readRgbColors(2, context)[0]};
                        break;
                    default:
                        continue;
                }

                int[][] pixels = (int[][]) Array.newInstance(Integer.TYPE, new int[]{32, 32});
                // only types above 7 carry a 32x32 one-bit pattern
                boolean maskFollows = border > 7;
                for (int x = 0; x < 32; x++) {
                    for (int part = 0; part < 4; part++) {
                        // Without a pattern every mask byte is 0, so all 1024 pixels take
                        // colors[0], which is what lets the one-entry arrays of layouts 6 and 7
                        // work. With a pattern, 128 bytes are read, rows top-down and lowest bit
                        // leftmost.
                        int maskByte = maskFollows ? readByte(context) : 0;
                        pixels[x][(part * 8) + 7] = colors[(maskByte & 0x80) >> 7];
                        pixels[x][(part * 8) + 6] = colors[(maskByte & 64) >> 6];
                        pixels[x][(part * 8) + 5] = colors[(maskByte & 32) >> 5];
                        pixels[x][(part * 8) + 4] = colors[(maskByte & 0x10) >> 4];
                        pixels[x][(part * 8) + 3] = colors[(maskByte & 8) >> 3];
                        pixels[x][(part * 8) + 2] = colors[(maskByte & 4) >> 2];
                        pixels[x][(part * 8) + 1] = colors[(maskByte & 2) >> 1];
                        pixels[x][(part * 8) + 0] = colors[(maskByte & 1)];
                    }
                }
                CustomPaint p = new CustomPaint(pixels);
                p.setStyle(Paint.Style.FILL);
                p.setAntiAlias(true);
                int subType2 = type >= 256 ? (type << 8) + subType : type;
                // Types missing from priorities get 0 here, so their description is built with
                // priority -0, which is 0.
                Integer priority = priorities.get(subType2);
                if (priority == null) {
                    priority = 0;
                }
                int[] penColors = readPenColors(context, flagExtPen, flagSolid);
                colorsMap.put(subType2, new ImgConstants.PolygonDescription(subType2, "", false, p, -priority, penColors[0], penColors[1], penColors[2]));
            } catch (Exception e) {
                Log.e("oruxmaps -TypSubFile->", "error parsing typ Polygons");
            }
        }
        // Ranks read from the extended section override the built-in value: rank 2, the first met,
        // becomes 768 - 2 = 766, and later ranks get lower values.
        for (Map.Entry<Integer, Integer> entry : this.priorities.entrySet()) {
            ImgConstants.PolygonDescription polygon = colorsMap.get(entry.getKey());
            if (polygon != null) {
                polygon.setPriority(768 - entry.getValue());
                finalMap.put(entry.getKey(), polygon);
            }
        }
        // The remaining descriptions are copied over unchanged, so finalMap ends with the same
        // entries as colorsMap and differs only in the priorities just set.
        for (int k = 0; k < colorsMap.size(); k++) {
            if (finalMap.get(colorsMap.keyAt(k)) == null) {
                finalMap.put(colorsMap.keyAt(k), colorsMap.valueAt(k));
            }
        }
        if (finalMap.size() > 0) {
            ImgConstants.setPolygonTypes(finalMap);
        }
    }
}
