package unnamed;

import java.io.File;

public class FileStreamLoader implements SourceDecoder {

    public FileStreamLoader() {
    }

    @Override
    public boolean handles(Object file, DecodeOptions options) {
        // An argument that is not a File throws ClassCastException.
        return handlesFile((File) file, options);
    }

    @Override
    public LoadResult buildLoadData(Object file, int width, int height,
                                        DecodeOptions options) {
        return buildFileLoadData((File) file, width, height, options);
    }

    /**
     * Width, height and options are ignored, and the result wraps the file itself.
     */
    public LoadResult buildFileLoadData(File file, int width, int height,
                                            DecodeOptions options) {
        return new FileLoadResult(file);
    }

    public boolean handlesFile(File file, DecodeOptions options) {
        // Every file is accepted.
        return true;
    }
}
