/*
 * Holds one bitmap frame plus a pending description of the next one, and guards their use with a
 * small state latch. Callers record a size and colour with setPending, and the bitmap is built
 * only when takeFrame finds the latch idle, which then marks it in use until endUse. recycle frees
 * the frame and invalidates the latch for good, after which setPending does nothing. Where both
 * locks are taken, frameState is locked before frameLock.
 */
package unnamed;

import java.util.logging.Logger;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.model.Dimension;

public class FrameBuffer {
    public static final Logger LOG = Logger.getLogger(FrameBuffer.class.getName());

    public Bitmap frame = null;
    public FrameSpec pending = null;
    public final Object frameLock = new Object();
    public final FrameLatch frameState = new FrameLatch();

    /**
     * Keeps the arguments of setPending until createFrame turns them into a bitmap.
     */
    public static class FrameSpec {
        public final GraphicFactory source;
        public final Dimension dimensions;
        public final int backgroundColor;
        public final boolean hasAlpha;

        public FrameSpec(GraphicFactory source, Dimension dimensions, int backgroundColor, boolean hasAlpha) {
            this.source = source;
            this.dimensions = dimensions;
            this.backgroundColor = backgroundColor;
            this.hasAlpha = hasAlpha;
        }

        public Bitmap createFrame() {
            // A zero or negative width or height yields null, so the buffer is left with no frame
            // and takeFrame does not mark it in use.
            if (dimensions.width <= 0 || dimensions.height <= 0) return null;
            Bitmap tileKey = source.createBitmap(dimensions.width, dimensions.height, hasAlpha);
            tileKey.setBackgroundColor(backgroundColor);
            return tileKey;
        }
    }

    /**
     * Exchanges both the frames and the pending specs while taking no lock at all.
     */
    public static void swapFrames(FrameBuffer first, FrameBuffer second) {
        Bitmap frame0 = first.frame;
        first.frame = second.frame;
        second.frame = frame0;

        FrameBuffer.FrameSpec spec0 = first.pending;
        first.pending = second.pending;
        second.pending = spec0;
    }

    public void setPending(GraphicFactory source, Dimension dimensions, int backgroundColor, boolean hasAlpha) {
        synchronized (frameState) {
            if (frameState.isInvalid()) return;

            synchronized (frameLock) {
                pending = new FrameBuffer.FrameSpec(source, dimensions, backgroundColor, hasAlpha);
            }
        }
    }

    public final void applyPending() {
        synchronized (frameLock) {
            if (pending != null) {
                // Drops the old bitmap's reference before building the new one, and clears pending
                // so a spec is applied only once.
                releaseFrame();
                frame = pending.createFrame();
                pending = null;
            }
        }
    }

    public void recycle() {
        synchronized (frameState) {
            // With no frame, the latch is left unchanged and the buffer stays usable.
            if (frame == null) return;

            releaseFrame();
            frameState.invalidate();
        }
    }

    /**
     * Gives up this buffer's single reference to the bitmap; its callers hold frameLock or
     * frameState while calling it.
     */
    public final void releaseFrame() {
        if (frame != null) {
            frame.decrementRefCount();
            frame = null;
        }
    }

    public Bitmap takeFrame() {
        synchronized (frameState) {
            // When the latch is in use or invalid, the current frame is returned without applying
            // pending; after recycle that frame is null.
            if (frameState.isIdle()) {
                applyPending();
                if (frame != null) frameState.acquire();
            }

            return frame;
        }
    }

    public void endUse() {
        synchronized (frameState) {
            frameState.release();
        }
    }

    public static Logger getLogger() {
        return LOG;
    }

    public static class FrameLatch {
        /**
         * 0 is idle, 1 is in use and -1 is invalid; acquire and release only move between 0 and 1,
         * so -1 is never left.
         */
        public int state = 0;

        public synchronized void invalidate() {
            state = -1;
            notifyAll();
        }

        public synchronized boolean isInvalid() {
            return state == -1;
        }

        public synchronized boolean isInUse() {
            return state == 1;
        }

        public synchronized boolean isIdle() {
            return state == 0;
        }

        public synchronized void acquire() {
            if (state == 0)
                state = 1;
        }

        public synchronized void release() {
            if (state == 1) state = 0;
            // Notifies even when nothing changed, which wakes any awaitRelease caller to check
            // again.
            notifyAll();
        }

        public synchronized void awaitRelease() {
            try {
                while (state == 1)
                    wait();
            } catch (InterruptedException e) {
                // On interrupt the wait ends early and returns while the frame may still be in
                // use.
                getLogger().fine("Frame buffer interrupted");
            }
        }
    }
}
