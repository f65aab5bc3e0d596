package unnamed; public class ElevationProvider {}
