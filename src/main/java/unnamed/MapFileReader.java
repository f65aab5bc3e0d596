package unnamed; public class MapFileReader {}
