package unnamed; public class BitmapSource {}
