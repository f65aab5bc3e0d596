package unnamed; public class TileSource {}
