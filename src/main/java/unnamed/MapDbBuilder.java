package unnamed; public class MapDbBuilder {}
