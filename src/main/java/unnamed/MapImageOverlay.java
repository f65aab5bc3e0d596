package unnamed; public class MapImageOverlay {}
