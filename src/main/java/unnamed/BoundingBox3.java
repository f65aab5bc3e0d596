package unnamed; public class BoundingBox3 {}
