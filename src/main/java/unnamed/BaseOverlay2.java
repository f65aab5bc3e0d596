package unnamed; public class BaseOverlay2 {}
