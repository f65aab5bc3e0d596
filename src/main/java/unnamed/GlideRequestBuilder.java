/*
 * Gives a RequestBuilder whose fluent methods return GlideRequestBuilder, so load, option and
 * listener calls can be chained without casting at each step. Construction hands the Glide
 * instance, request manager, transcode class and context straight to the superclass. No override
 * adds state or checks, so each method's behaviour is the matching Glide method's behaviour.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

/**
 * Narrows the return type of each Glide RequestBuilder method so chained calls keep the
 * GlideRequestBuilder type. Every override only delegates to super and casts, so the casts hold
 * only while the superclass returns this builder or another GlideRequestBuilder; otherwise they
 * throw ClassCastException.
 */
public class GlideRequestBuilder extends com.bumptech.glide.RequestBuilder implements Cloneable {
    /**
     * All four arguments go to the superclass unchanged; this class keeps no fields of its own.
     */
    public GlideRequestBuilder(com.bumptech.glide.Glide glide, com.bumptech.glide.RequestManager defaultRequestManager, Class transcodeClass, Context context) {
        super(glide, defaultRequestManager, transcodeClass, context);
    }

    /**
     * In Glide, listener replaces any listeners already set, while addListener below appends to
     * them.
     */
    @Override
    public GlideRequestBuilder listener(com.bumptech.glide.request.RequestListener requestListener) {
        return (GlideRequestBuilder) super.listener(requestListener);
    }

    @Override
    public GlideRequestBuilder load(Uri uri) {
        return (GlideRequestBuilder) super.load(uri);
    }

    /**
     * The most general load overload; the Uri, String and byte[] overloads above and below are the
     * typed entry points for those models.
     */
    @Override
    public GlideRequestBuilder load(Object model) {
        return (GlideRequestBuilder) super.load(model);
    }

    @Override
    public GlideRequestBuilder load(String string) {
        return (GlideRequestBuilder) super.load(string);
    }

    @Override
    public GlideRequestBuilder load(byte[] model) {
        return (GlideRequestBuilder) super.load(model);
    }

    @Override
    public GlideRequestBuilder apply(com.bumptech.glide.request.BaseRequestOptions requestOptions) {
        return (GlideRequestBuilder) super.apply(requestOptions);
    }

    /**
     * Glide's clone copies the builder with its own options, so changing the copy leaves this
     * builder untouched, including after lock.
     */
    @Override
    public GlideRequestBuilder clone() {
        return (GlideRequestBuilder) super.clone();
    }

    @Override
    public GlideRequestBuilder decode(Class cls) {
        return (GlideRequestBuilder) super.decode(cls);
    }

    @Override
    public GlideRequestBuilder diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestBuilder) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public GlideRequestBuilder downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy downsampleStrategy) {
        return (GlideRequestBuilder) super.downsample(downsampleStrategy);
    }

    @Override
    public GlideRequestBuilder addListener(com.bumptech.glide.request.RequestListener requestListener) {
        return (GlideRequestBuilder) super.addListener(requestListener);
    }

    /**
     * After Glide's lock, further option changes on this builder throw IllegalStateException;
     * clone gives a modifiable copy.
     */
    @Override
    public GlideRequestBuilder lock() {
        return (GlideRequestBuilder) super.lock();
    }

    @Override
    public GlideRequestBuilder optionalCenterCrop() {
        return (GlideRequestBuilder) super.optionalCenterCrop();
    }

    @Override
    public GlideRequestBuilder optionalCenterInside() {
        return (GlideRequestBuilder) super.optionalCenterInside();
    }

    @Override
    public GlideRequestBuilder optionalFitCenter() {
        return (GlideRequestBuilder) super.optionalFitCenter();
    }

    /**
     * Glide takes the target width and height here in pixels, in that order.
     */
    @Override
    public GlideRequestBuilder override(int i, int i2) {
        return (GlideRequestBuilder) super.override(i, i2);
    }

    @Override
    public GlideRequestBuilder placeholder(int i) {
        return (GlideRequestBuilder) super.placeholder(i);
    }

    @Override
    public GlideRequestBuilder priority(com.bumptech.glide.Priority priority) {
        return (GlideRequestBuilder) super.priority(priority);
    }

    /**
     * The value must have the type the Option key expects, or the decoder reading the option fails
     * at load time.
     */
    @Override
    public GlideRequestBuilder set(com.bumptech.glide.load.Option cacheKey, Object value) {
        return (GlideRequestBuilder) super.set(cacheKey, value);
    }

    @Override
    public GlideRequestBuilder signature(com.bumptech.glide.load.Key digestableKey) {
        return (GlideRequestBuilder) super.signature(digestableKey);
    }

    /**
     * Glide requires a multiplier between 0 and 1 and throws IllegalArgumentException outside that
     * range; 0.5, for example, loads the image at half its target size.
     */
    @Override
    public GlideRequestBuilder sizeMultiplier(float f) {
        return (GlideRequestBuilder) super.sizeMultiplier(f);
    }

    @Override
    public GlideRequestBuilder skipMemoryCache(boolean z) {
        return (GlideRequestBuilder) super.skipMemoryCache(z);
    }

    @Override
    public GlideRequestBuilder transform(com.bumptech.glide.load.Transformation tileDecorator) {
        // The argument replaces the transformations already set for this request.
        return (GlideRequestBuilder) super.transform(tileDecorator);
    }

    @Override
    public GlideRequestBuilder useAnimationPool(boolean z) {
        return (GlideRequestBuilder) super.useAnimationPool(z);
    }
}
