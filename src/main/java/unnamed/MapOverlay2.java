package unnamed; public class MapOverlay2 {}
