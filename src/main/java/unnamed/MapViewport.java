package unnamed; public class MapViewport {}
