package unnamed; public class TextPaint2 {}
