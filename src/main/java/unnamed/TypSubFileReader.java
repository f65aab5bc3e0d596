/*
 * A sub-file factory that builds a TypFileLoader, passing through all of the given location and
 * size arguments.
 */
package unnamed;

import org.free.garminimg.ImgFileBag;
import org.free.garminimg.ImgSubFile;
import org.free.garminimg.SubFileReader;

/**
 * Factory class for the TypSubFile
 */
public class TypSubFileReader extends SubFileReader {

    @Override
    public ImgSubFile parse(String mapKey, String subFileFileType, int subFileStartOffset, int subFileLength, int blockSize, ImgFileBag imgFileBag) {
        ImgSubFile subFile = null;

        // The type is compared ignoring case; any other type, or a null type, yields null.
        if ("TYP".equalsIgnoreCase(subFileFileType)) {
            subFile = new TypFileLoader(mapKey, subFileFileType, subFileStartOffset, subFileLength, blockSize, imgFileBag);
        }
        return subFile;
    }
}
