/*
 * Represents one map tile with its grid position, pixel bounds, raw bytes and a shared bitmap.
 * Callers take the bitmap with acquireBitmap and give it back with release. setBitmap and
 * clearBitmap move outstanding holders into staleRefCount, so those holders' later releases are
 * absorbed without changing the count for the current bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class Tile {
    public Bitmap bitmap;
    public int column = 0;
    public byte[] data;
    final public Rect bounds;
    public int refCount = 0;
    private int staleRefCount = 0;
    public final int row;
    public State state;
    public final int zoom;
    public Tile next;

    public boolean pinned;
    public Tile parent, children[];

    public static void initialize() {
    }

    public static void setSize(int i, int i2) {
    }

    /**
     * Both decoders pass their two size arguments to BitmapDecoder in reverse order.
     */
    public static Bitmap decodeFile(String str, int i, int i2) {
        return BitmapDecoder.decodeFile(str, i2, i);
    }

    public static Bitmap decodeBytes(byte[] bArr, int i, int i2) {
        return BitmapDecoder.decodeBytes(bArr, 0, bArr.length, i2, i);
    }

    public static void recycleBitmap(Bitmap bitmap2) {
        if (bitmap2 != null && !bitmap2.isRecycled()) {
            BitmapUtils.recycle(bitmap2);
        }
    }

    /**
     * Sets the tile at column i and row i2 with zoom i3, and bounds one tile of size i4 across.
     * Column 3, row 2 and size 256 give Rect(768, 512, 1024, 768).
     */
    public Tile(int i, int i2, int i3, int i4) {
        this.column = i;
        this.row = i2;
        this.zoom = i3;
        this.state = State.CREATED;
        int i5 = i * i4;
        int i6 = i2 * i4;
        this.bounds = new Rect(i5, i6, i5 + i4, i4 + i6);
    }

    /**
     * Returns null without counting when there is no bitmap, so only non-null results need a
     * release.
     */
    public synchronized Bitmap acquireBitmap() {
        Bitmap bitmap2 = this.bitmap;
        if (bitmap2 == null) {
            return null;
        }
        this.refCount++;
        return bitmap2;
    }

    public byte[] getData() {
        return this.data;
    }

    public boolean hasBitmap() {
        return this.bitmap != null;
    }

    /**
     * Stale holders are paid off first, whichever bitmap the caller took, and refCount never drops
     * below zero.
     */
    public synchronized void release() {
        if (this.staleRefCount > 0) {
            this.staleRefCount--;
            return;
        }
        Bitmap bitmap2 = this.bitmap;
        if (bitmap2 == null) {
            return;
        }
        int i = this.refCount;
        if (i > 0) {
            this.refCount = i - 1;
        }
    }

    /**
     * The old bitmap is recycled only when no holder remains. The count restarts at zero for the
     * new bitmap; earlier holders are counted apart, so their release does not lower it.
     */
    public synchronized void setBitmap(Bitmap bitmap2) {
        Bitmap bitmap3 = this.bitmap;
        if (bitmap3 != null && this.refCount == 0) {
            recycleBitmap(bitmap3);
        }
        this.staleRefCount += this.refCount;
        this.refCount = 0;
        this.bitmap = bitmap2;
    }

    public void setData(byte[] bArr) {
        this.data = bArr;
    }

    /**
     * Unlike setBitmap, this drops the bitmap without recycling it.
     */
    public synchronized void clearBitmap() {
        this.staleRefCount += this.refCount;
        this.refCount = 0;
        this.bitmap = null;
    }

    public enum State {
        CREATED, REQUESTED, DOWNLOADING, DOWNLOADED, ERROR;

        /**
         * Returns a new array on each call, so callers may modify it.
         */
        public static State[] allStates() {
            return new State[]{CREATED, REQUESTED, DOWNLOADING, DOWNLOADED, ERROR};
        }
    }

}
