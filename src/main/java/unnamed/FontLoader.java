package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;

/**
 * Helper class for loading fonts.
 */
public abstract class FontLoader {

    /**
     * Create a Typeface from a given list of font files.
     *
     * @param context Context to be used for creating a Typeface
     * @param cancellationSignal cancellation signal passed on to the loader
     * @param fonts a list of {@link FontFile} that has style information.
     *
     * @return A Typeface object.
     */
    public static Typeface buildTypeface(Context context,
            CancellationSignal cancellationSignal, FontFile[] fonts) {
        return FontFetcher.createTypeface(context, cancellationSignal, fonts, 0);
    }

    /**
     * Fetches the fonts matching the given request.
     */
    public static FontFamilyResult queryFonts(Context context,
            CancellationSignal cancellationSignal, FontRequest request)
            throws PackageManager.NameNotFoundException {
        // NameNotFoundException is passed on to the caller.
        return FontQuery.fetchFonts(context, request, cancellationSignal);
    }

    /**
     * Receives the outcome of requestFont: either a typeface or an error reason.
     */
    public static abstract class FontResultCallback {
        /**
         * Called with the loaded typeface.
         *
         * @param typeface {@link Typeface} object returned.
         */
        public abstract void onFontLoaded(Typeface typeface);

        /**
         * Called when fetch fails.
         *
         * @param reason reason for failure.
         */
        public abstract void onError(int reason);
    }

    /**
     * Utility function to request a font.
     *
     * If {@code isBlocking} is true, the font is loaded on the caller thread; otherwise the
     * request is handed on without blocking.
     *
     * @param context A context to be used.
     * @param request A {@link FontRequest} representing the currently requested params.
     * @param style The requested style.
     * @param isBlocking {@code true} if the caller blocks to load the font.
     * @param timeout The timeout used when {@code isBlocking} is true.
     * @param handler A {@link Handler} to be used for the callback.
     * @param callback A {@link FontResultCallback} to be used for the callback.
     *
     * @return A Typeface object to be used to render the text.
     */
    public static Typeface requestFont(
            Context context,
            FontRequest request,
            int style,
            boolean isBlocking,
            int timeout,
            Handler handler,
            FontResultCallback callback) {
        // The callback and handler are paired once and serve both the blocking and non-blocking
        // paths.
        CallbackHandler callbackHandler = new CallbackHandler(callback, handler);
        // The timeout is used only here. The non-blocking call passes null in its place and does
        // not use it.
        if (isBlocking) {
            return FontProvider.requestFontSync(
                    context, request, callbackHandler, style, timeout);
        } else {
            return FontProvider.requestFontAsync(
                    context, request, style, null, callbackHandler);
        }
    }

    /**
     * A helper class to hold a set of {@link FontFile}s and the request status of the response that
     * contains them.
     *
     */
    public static class FontFamilyResult {
        /*
         * Status code to indicate the result.
         */
        public final int statusCode;
        /**
         * getFonts returns this same array, so callers share it with the result.
         */
        public final FontFile[] fonts;

        public FontFamilyResult(int statusCode, FontFile[] fonts) {
            this.statusCode = statusCode;
            this.fonts = fonts;
        }

        /**
         * Equivalent to the constructor.
         */
        public static FontFamilyResult create(int statusCode, FontFile[] fonts) {
            return new FontFamilyResult(statusCode, fonts);
        }

        public int getStatusCode() {
            return statusCode;
        }

        public FontFile[] getFonts() {
            return fonts;
        }
    }

    /**
     * Represents a single font file.
     *
     *
     */
    public static class FontFile {
        public final Uri uri;
        /**
         * Index of the font within a TrueType collection file.
         */
        public final int ttcIndex;
        public final int weight;
        public final boolean italic;
        public final int resultCode;

        public FontFile(Uri uri, int ttcIndex,
                int weight, boolean italic, int resultCode) {
            // The uri passes through checkNotNull. All other fields are stored exactly as given.
            this.uri = (Uri) Preconditions3.checkNotNull(uri);
            this.ttcIndex = ttcIndex;
            this.weight = weight;
            this.italic = italic;
            this.resultCode = resultCode;
        }

        /**
         * Equivalent to the constructor.
         */
        public static FontFile create(Uri uri, int ttcIndex,
                int weight, boolean italic, int resultCode) {
            return new FontFile(uri, ttcIndex, weight, italic, resultCode);
        }

        public Uri getUri() {
            return uri;
        }

        public int getResultCode() {
            return resultCode;
        }

        public int getTtcIndex() {
            return ttcIndex;
        }

        public int getWeight() {
            return weight;
        }

        public boolean isItalic() {
            return italic;
        }
    }

}
