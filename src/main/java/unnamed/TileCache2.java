package unnamed; public class TileCache2 {}
