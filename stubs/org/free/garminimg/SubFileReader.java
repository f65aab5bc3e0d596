// Garmin .img reader (org.free.garminimg): small working replacement; makes readers for extra sub-file types.
package org.free.garminimg;

/**
 * Given to ImgFilesBag.addFile: offered every sub-file of an .img; returns a reader for the types
 * it handles (init and fullInit are then run on it) or null.
 */
public abstract class SubFileReader {

    /**
     * @param mapName  the sub-file's 8-character name
     * @param fileType its 3-letter type ("TYP" ...)
     * @param size     its size in bytes
     * @param length   its size in bytes, as allocated
     * @param offset   where its header starts inside it (0)
     * @param bag      the .img holding it
     */
    public abstract ImgSubFile parse(String mapName, String fileType, int size, int length, int offset, ImgFileBag bag);
}
