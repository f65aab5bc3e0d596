package unnamed; public class MapHelper {}
