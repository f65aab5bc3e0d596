package unnamed; public class Projection2 {}
