package unnamed; public class MercatorProjection {}
