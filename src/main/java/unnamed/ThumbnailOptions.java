/*
 * Immutable display options built through the nested Builder. The builder holds mutable copies of
 * every option plus a label that the built object does not keep; reset restores defaults, copyFrom
 * copies another builder and mergeFrom copies built options. Setters return the builder through
 * self() for chaining, and build hands the builder to the constructor, which copies each field
 * once.
 */
package unnamed;

public final class ThumbnailOptions extends RenderStyle {

    public static Builder builder() {
        return new Builder();
    }

    public final int width;

    public final int height;

    public final int quality;

    public final boolean flag;

    public final boolean enabled;

    public final float minSize;

    public final float maxSize;

    public final SizedSurface callback;

    public final ChangeListener listener;

    public final int size;

    public final boolean visible;

    /**
     * Every builder field except label is copied, so later builder changes do not affect this
     * object.
     */
    public ThumbnailOptions(Builder builder) {
        this.name = builder.name;
        this.callback = builder.callback;
        this.listener = builder.listener;
        this.size = builder.size;
        this.width = builder.width;
        this.height = builder.height;
        this.quality = builder.quality;
        this.flag = builder.flag;
        this.enabled = builder.enabled;
        this.minSize = builder.minSize;
        this.maxSize = builder.maxSize;
        this.visible = builder.visible;
    }

    @Override
    public void onReset() {
        // Refreshes the callback surface when one was set; otherwise nothing happens.
        if (callback != null) callback.refresh();
    }

    @Override
    public void addListener(Listener listener) {
        // Nothing is stored; the given listener is notified once with this object, and
        // removeListener does the same.
        listener.onEvent(this);
    }

    @Override
    public void removeListener(Listener listener) {
        listener.onEvent(this);
    }

    @Override
    public ThumbnailOptions build() {
        // Returns the inherited self reference cast to this type.
        return (ThumbnailOptions) self;
    }

    public static class Builder extends RenderStyle.Builder {

        public int width;

        public int height;

        public int quality;

        public boolean flag;

        public boolean enabled;

        public float minSize;

        public float maxSize;

        public SizedSurface callback;

        public ChangeListener listener;

        public String label;

        public int size;

        public boolean visible;

        public Builder() {
        }

        public Builder setFlag(final boolean flag) {
            this.flag = flag;
            return (Builder) self();
        }

        public Builder setCallback(final SizedSurface callback) {
            this.callback = callback;
            return (Builder) self();
        }

        @Override
        public ThumbnailOptions build() {
            return new ThumbnailOptions(this);
        }

        /**
         * Copies every field including label, unlike mergeFrom.
         */
        public Builder copyFrom(final Builder o) {
            name = o.name;
            callback = o.callback;
            listener = o.listener;
            size = o.size;
            label = o.label;
            width = o.width;
            height = o.height;
            quality = o.quality;
            flag = o.flag;
            enabled = o.enabled;
            minSize = o.minSize;
            maxSize = o.maxSize;
            visible = o.visible;
            return (Builder) self();
        }

        public Builder setSize(int size) {
            this.size = size;
            return (Builder) self();
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return (Builder) self();
        }

        public Builder reset() {
            this.name = null;
            this.callback = null;
            this.listener = null;
            this.size = 0;
            this.label = null;
            this.width = 0;
            this.height = 0;
            // Default quality is 100 and visible is true; the other flags and numbers go to false
            // or zero and references to null.
            this.quality = 100;
            this.flag = false;
            this.enabled = false;
            // Size bounds scale with the canvas scale; e.g. scale 2 gives minSize 60 and maxSize
            // 400.
            this.minSize = org.oscim.backend.CanvasAdapter.getScale() * 30;
            this.maxSize = org.oscim.backend.CanvasAdapter.getScale() * 200;
            this.visible = true;
            return (Builder) self();
        }

        public Builder setVisible(boolean visible) {
            this.visible = visible;
            return (Builder) self();
        }

        public Builder mergeFrom(final ThumbnailOptions o) {
            // A null source restores the reset defaults instead of copying.
            if (o == null) return reset();
            // The builder's label is left as it is, since built options hold none.
            this.name = o.name;
            this.callback = o.callback;
            this.listener = o.listener;
            this.size = o.size;
            this.width = o.width;
            this.height = o.height;
            this.quality = o.quality;
            this.flag = o.flag;
            this.enabled = o.enabled;
            this.minSize = o.minSize;
            this.maxSize = o.maxSize;
            this.visible = o.visible;
            return (Builder) self();
        }

        public Builder setLabel(String label) {
            this.label = label;
            return (Builder) self();
        }

        public Builder setListener(ChangeListener listener) {
            this.listener = listener;
            return (Builder) self();
        }
    }

}
