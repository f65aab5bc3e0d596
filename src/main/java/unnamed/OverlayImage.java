package unnamed; public class OverlayImage {}
