package unnamed; public class TransverseMercatorProjection3 {}
