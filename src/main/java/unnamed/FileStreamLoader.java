/*
 * Glide decoder that accepts every input and wraps it, as a File, in a FileResource. Width, height
 * and options are ignored.
 */
package unnamed;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.file.FileResource;

import java.io.File;

public class FileStreamLoader implements ResourceDecoder {

    public FileStreamLoader() {
    }

    @Override
    public boolean handles(Object file, Options options) {
        // An input that is not a File fails here with ClassCastException.
        return handlesFile((File) file, options);
    }

    @Override
    public Resource decode(Object file, int width, int height,
                                        Options options) {
        return buildFileLoadData((File) file, width, height, options);
    }

    public Resource buildFileLoadData(File file, int width, int height,
                                            Options options) {
        return new FileResource(file);
    }

    /**
     * Always true, so Glide may offer this decoder any source.
     */
    public boolean handlesFile(File file, Options options) {
        return true;
    }
}
