package unnamed; public class HillshadeSource {}
