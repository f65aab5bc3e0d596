package unnamed; public class GridElevationSource {}
