package unnamed; public class ElevationManager {}
