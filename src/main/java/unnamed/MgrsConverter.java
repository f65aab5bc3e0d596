package unnamed; public class MgrsConverter {}
