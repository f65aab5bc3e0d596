/*
 * Installed as a thread's uncaught-exception handler, it writes a crash report file and then hands
 * the exception to the handler it wraps. The report holds header lines, the stack trace, a memory
 * summary, a timestamp and the default locale. Out-of-memory crashes also record several map
 * settings and the combined count of track points and overlay items. File names use the shared
 * crash-log directory and prefix plus a random number suffix.
 */
package unnamed;

import android.os.Debug;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeoutException;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    /**
     * Receives each crash after the report is written, or after writing it fails.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler;
    public CrashReporter(Thread.UncaughtExceptionHandler pDefaultHandler) {
        defaultHandler = pDefaultHandler;
    }


    public final String describeMemory(){
        Runtime rt = Runtime.getRuntime();
        // Used Java heap in MiB: 52,428,800 bytes in use gives 50, and integer division drops any
        // remainder.
        long jMem = (rt.totalMemory() - rt.freeMemory()) / 1048576;
        long natMem = Debug.getNativeHeapAllocatedSize() / 1048576;
        long maxMem = rt.maxMemory()  / 1048576;
        return String.format(Locale.US, "max: %d jheap: %d nheap: %d \n", maxMem, jMem, natMem);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // A timeout on the finalizer watchdog thread is dropped entirely: no report is written and
        // the wrapped handler is not called.
        if(e instanceof TimeoutException && (t.getName().equals("FinalizerWatchdogDaemon"))){
            return;
        }
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        Random rn = new Random();
        // Random suffix in 0 to 99998 for the report file name.
        int idx =  rn.nextInt(99999);
        String filename = CrashLog.prefix + "-" + idx;
        try {
            BufferedWriter bos = new BufferedWriter(new FileWriter(
                    CrashLog.dir + "/" + filename + ".stacktrace"));
            bos.write(CrashLog.header+"\n");
            bos.write(CrashLog.subHeader+"\n");
            bos.write("\n\n");
            if (e instanceof OutOfMemoryError) {
                bos.write("VTM: "+(Aplicacion.instance.settings.vtmEnabled?"yes":"no")+"\n");
                bos.write("SHADOWS: "+(Aplicacion.instance.settings.shadowsOn?"yes":"no")+"\n");
                bos.write("RELIEF: "+(Aplicacion.instance.settings.reliefOver?"yes":"no")+"\n");
                bos.write("ASPECT: "+(Aplicacion.instance.settings.aspectOverlay?"yes":"no")+"\n");
                bos.write("SLOPES: "+(Aplicacion.instance.settings.slopesOver?"yes":"no")+"\n");
                bos.write("POINTS: "+ (RouteTracker.getInstance().countPoints() + OverlayLayer.getInstance().countItems() + "\n"));
            }


            bos.write("\n\n");
            bos.write(result.toString());
            bos.write(describeMemory());
            bos.write(System.currentTimeMillis() + "-->App FC-->" + Locale.getDefault().toString());
            bos.flush();
            bos.close();
        }
        catch (Exception ebos) {
            // Write failures are only printed, so the wrapped handler still runs below.
            ebos.printStackTrace();
        }
        this.defaultHandler.uncaughtException(t, e);
    }
}
