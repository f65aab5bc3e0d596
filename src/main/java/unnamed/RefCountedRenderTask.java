/*
 * A FutureTask that parses an XML render theme into a MapLayerRenderer on whichever thread runs
 * it. Several holders share it through a reference count that starts at 1. retain adds a holder;
 * the release that brings the count to zero or below clears a finished renderer or cancels a
 * pending parse. The nested callable does the parse and yields null when the theme source or
 * render context is missing.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParserException;

public class RefCountedRenderTask extends FutureTask<MapLayerRenderer> {
    public final AtomicInteger refCount = new AtomicInteger(1);

    public RefCountedRenderTask(ImageLoader mapSource, ThemeSource themeSource, EventQueue renderContext) {
        super(new RefCountedRenderTask.ThemeRenderCallable(mapSource, themeSource, renderContext));
    }

    public void release() {
        if (this.refCount.decrementAndGet() <= 0) {
            try {
                if (this.isDone()) {
                    // A failed parse, or clear on a null result, throws inside the try; the
                    // exception is swallowed, so release never throws.
                    this.get().clear();
                } else {
                    this.cancel(true);
                }
            } catch (Exception exception) {
            }
        }
    }

    public void retain() {
        this.refCount.incrementAndGet();
    }

    public static class ThemeRenderCallable implements Callable<MapLayerRenderer> {
        public final ImageLoader mapSource;
        public final ThemeSource themeSource;
        public final EventQueue renderContext;

        public ThemeRenderCallable(ImageLoader mapSource, ThemeSource themeSource, EventQueue renderContext) {
            this.mapSource = mapSource;
            this.themeSource = themeSource;
            this.renderContext = renderContext;
        }

        @Override
        public MapLayerRenderer call() {
            if (themeSource != null && renderContext != null) {
                try {
                    return RenderThemeParser.parse(mapSource, renderContext, themeSource);
                } catch (XmlPullParserException e) {
                    // Both failure kinds become an unchecked IllegalArgumentException. The
                    // FutureTask stores it, and get() rethrows it wrapped in an
                    // ExecutionException.
                    throw new IllegalArgumentException("Parse error for XML rendertheme", e);
                } catch (IOException e) {
                    throw new IllegalArgumentException("File error for XML rendertheme", e);
                }
            } else {
                return null;
            }
        }
    }
}
