package unnamed; public class WmtsSource {}
