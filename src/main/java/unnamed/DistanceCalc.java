package unnamed; public class DistanceCalc {}
