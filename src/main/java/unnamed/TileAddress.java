package unnamed; public class TileAddress {}
