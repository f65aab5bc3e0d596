/*
 * Serialises work on a named lock file, both between threads in this process and, if enabled,
 * between processes. Each instance takes the in-process lock shared by every helper for the same
 * absolute path, then optionally an operating-system lock on that file. acquire and release must
 * be called as a pair, on the same thread, because the lock is a ReentrantLock.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FileLockHelper {

    /**
     * Maps each absolute lock-file path to one shared lock, so helpers for the same key and
     * directory exclude each other; entries are never removed.
     */
    public static final Map locks = new HashMap<String, Lock>();

    public final File lockFile;
    /**
     * When false, acquire only takes the in-process lock and never opens the file.
     */
    public final boolean useFileLock;
    public final Lock threadLock;
    /**
     * Set by acquire when the file lock is taken; closing the channel releases the OS lock.
     */
    public FileChannel channel;

    public FileLockHelper(String syncKey, File baseDir, boolean alwaysDoubleLock) {
        this.lockFile = new File(baseDir, syncKey + ".lck");
        this.threadLock = lockFor(lockFile.getAbsolutePath());
        useFileLock = alwaysDoubleLock;
    }

    /**
     * Synchronising on the map means two threads asking for a new path at once still get the same
     * lock instance.
     */
    public static Lock lockFor(String path) {
        synchronized (locks) {
            Lock lock = (Lock) locks.get(path);
            if (lock == null) {
                lock = new ReentrantLock();
                locks.put(path, lock);
            }
            return lock;
        }
    }

    public void acquire() {
        // The thread lock comes first, so threads in this process queue here and only one at a
        // time blocks on the file lock.
        threadLock.lock();
        if (useFileLock) {
            try {
                channel = new FileOutputStream(lockFile).getChannel();
                channel.lock();
            } catch (IOException e) {
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException ignored) {
                    }
                    channel = null;
                }
                // On failure the thread lock is released before throwing, so a failed acquire
                // leaves nothing held and release must not be called.
                threadLock.unlock();
                throw new IllegalStateException("Unable to grab copy lock.", e);
            }
        }
    }

    public void release() {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
            }
        }
        // Unlocks in the reverse order of acquire: the file lock first, then the thread lock.
        threadLock.unlock();
    }
}
