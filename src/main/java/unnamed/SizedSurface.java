package unnamed;

/**
 * Size source for layout. The caller drives refresh, animation and spacing.
 */
public interface SizedSurface {
    int getHeight();

    int getWidth();

    void refresh();

    void setAnimated(final boolean animated);

    void setSpacing(int i);

    /** Uploads the pixels into the GL texture bound now; replace updates one uploaded before. */
    void uploadToTexture(boolean replace);
}
