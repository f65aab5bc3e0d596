package unnamed; public class MapsforgeThemeStyle {}
