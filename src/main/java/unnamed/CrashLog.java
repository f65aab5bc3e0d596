package unnamed;

/**
 * Where CrashReporter writes its stack-trace files (dir, file name prefix) and the two heading lines
 * each file starts with; set by whoever installs the handler.
 */
public final class CrashLog {
    public static String dir;
    public static String prefix;
    public static String header;
    public static String subHeader;

    private CrashLog() {
    }
}
