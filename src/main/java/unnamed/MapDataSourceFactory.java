package unnamed;

/** Opens POI files with the version 3 reader. */
public abstract class MapDataSourceFactory {
    public static MapDataSource create(String filePath, boolean readOnly) {
        return new FileSourceImpl(filePath, readOnly);
    }
}
