package unnamed;

/**
 * Lets a caught error go on only when it is one that must not be swallowed (virtual machine
 * errors, linkage errors, thread death); every other error returns to the caller to deliver.
 */
public abstract class FatalErrors {

    public static void report(Throwable error) {
        if (error instanceof VirtualMachineError) throw (VirtualMachineError) error;
        if (error instanceof ThreadDeath) throw (ThreadDeath) error;
        if (error instanceof LinkageError) throw (LinkageError) error;
    }

    public static void reportError(Throwable error) {
        report(error);
    }
}
