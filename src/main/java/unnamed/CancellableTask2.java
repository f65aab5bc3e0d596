/*
 * Declares a Job that can also report the CancellationException that cancelled it.
 */
package unnamed;
import kotlinx.coroutines.Job;

import java.util.concurrent.CancellationException;

public interface CancellableTask2 extends Job {
      CancellationException getCancellation();
   }
