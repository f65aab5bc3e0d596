package unnamed; public class DashPaint {}
