/*
 * Tag with the name "media:content", built with a null second argument.
 */
package unnamed;

public final class MediaContent extends ItunesTag {

    public static final MediaContent INSTANCE = new MediaContent();

    public MediaContent() {
        super("media:content", null);
    }
}
