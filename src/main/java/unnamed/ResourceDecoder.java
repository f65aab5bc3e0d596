package unnamed;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataRewinder;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.Resource;

/**
 * One decode path of a LoadPath: decodes the rewound data at the given size and options into a
 * resource, or returns null or throws GlideException when it can't, so the next path is tried.
 */
public interface ResourceDecoder {
    Resource decode(DataRewinder rewinder, int width, int height, Options options, Callback callback)
            throws GlideException;

    /** Told of the decoded resource by the path (Glide's decode callback). */
    interface Callback {
    }
}
