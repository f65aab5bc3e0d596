package unnamed; public class MapArchive {}
