/*
 * An IOException subtype with no members of its own, so callers can catch it apart from other I/O
 * errors.
 */
package unnamed;

import java.io.IOException;

public class DataIOException extends IOException {

}
