package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A context wrapper which serves its resources through tinting resources and,
 * where vector tint resources are used, through its own theme.
 */
 public class TintContextWrapper extends ContextWrapper {

    public final Resources mResources;
    public final Resources.Theme mTheme;

    public static final Object CACHE_LOCK = new Object();
    public static ArrayList wrapperCache;

    /**
     * Returns the context itself when it needs no wrapping. Otherwise it returns the live wrapper
     * already made for this exact base context, or a new one. Weak references keep the cache from
     * holding wrappers alive.
     */
    public static Context wrap(final Context context) {
        if (!shouldWrap(context)) {
            return context;
        }
        // The cache is static and shared, so every read and change happens under this lock.
        synchronized (CACHE_LOCK) {
            if (wrapperCache == null) {
                wrapperCache = new ArrayList();
            } else {
                // Clean up any references which have been cleared
                for (int i = wrapperCache.size() - 1; i >= 0; i--) {
                    final WeakReference ref = (WeakReference) wrapperCache.get(i);
                    if (ref == null || ref.get() == null) {
                        wrapperCache.remove(i);
                    }
                }
                // Check to see whether we already wrap the context
                for (int i = wrapperCache.size() - 1; i >= 0; i--) {
                    final WeakReference ref = (WeakReference) wrapperCache.get(i);
                    final TintContextWrapper wrapper = ref != null ? (TintContextWrapper) ref.get() : null;

                    // Matches by identity, so an equal but distinct context gets its own wrapper.
                    if (wrapper != null && wrapper.getBaseContext() == context) {
                        return wrapper;
                    }
                }
            }

            // If we reach here then we didn't already wrap the context
            final Context wrapper = new TintContextWrapper(context);
            wrapperCache.add(new WeakReference(wrapper));
            return wrapper;
        }
    }

    public static boolean shouldWrap(Context context) {
        // Avoids wrapping twice, and wraps nothing unless VectorTintResources.shouldBeUsed()
        // holds.
        return !(context instanceof TintContextWrapper
                || context.getResources() instanceof TintResources
                || context.getResources() instanceof VectorTintResources)
                && (VectorTintResources.shouldBeUsed());
    }

    public TintContextWrapper(Context base) {
        super(base);
        // Vector tint resources get a theme of their own, copied from the base context
        if (VectorTintResources.shouldBeUsed()) {
            mResources = new VectorTintResources(this, base.getResources());
            mTheme = mResources.newTheme();
            // Starts from a copy of the base theme, so attributes resolve as before but against
            // the new resources.
            mTheme.setTo(base.getTheme());
        } else {
            mResources = new TintResources(this, base.getResources());
            mTheme = null;
        }
    }

    @Override
    public AssetManager getAssets() {
        return mResources.getAssets();
    }

    @Override
    public Resources getResources() {
        return mResources;
    }

    @Override
    public Resources.Theme getTheme() {
        return mTheme == null ? super.getTheme() : mTheme;
    }

    @Override
    public void setTheme(int resid) {
        // Without a theme of its own, theming is left to the base context.
        if (mTheme == null) {
            super.setTheme(resid);
        } else {
            mTheme.applyStyle(resid, true);
        }
    }
}
