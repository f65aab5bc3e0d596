package unnamed; public class MapListener {}
