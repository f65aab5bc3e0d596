package unnamed; public class MapTouchListener {}
