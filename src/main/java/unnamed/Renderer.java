/*
 * Callbacks for a Glide load failure, a draw call with a resource and data source, and a result
 * getter.
 */
package unnamed;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.Resource;

public interface Renderer {

    void onEvent(GlideException event);

    void draw(Resource canvas, DataSource engine, boolean preview_);

    Object result();

}
