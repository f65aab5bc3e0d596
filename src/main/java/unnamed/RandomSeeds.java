/*
 * Produces 64-bit seeds that repeat across runs when the "tests.seed" system property is set, and
 * vary otherwise. The property is read once, under a privileged action, and cached; NO_SEED marks
 * that it is absent.
 */
package unnamed;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class RandomSeeds {
  private final static String TESTS_SEED_PROPERTY = "tests.seed";
  
  // identity sentinel for "no seed property set"
  public final static String NO_SEED = new String();
  
  public static String cachedSeed;

  public static long getRandomSeed() {
    long result;
    if (cachedSeed == null) {
      try {
        cachedSeed = AccessController.doPrivileged(new PrivilegedAction<String>() {
          @Override
          public String run() {
            return System.getProperty(TESTS_SEED_PROPERTY, NO_SEED);
          }
        });
      } catch (SecurityException e) {
        // A denied read is cached as NO_SEED as well, so the read is not retried.
        cachedSeed = NO_SEED;
        Logger.getLogger(RandomSeeds.class.getName()).log(Level.INFO, 
            "Failed to read '" + TESTS_SEED_PROPERTY + "' property for initial random seed.", e);
      }    
    }
    
    // NO_SEED is compared by identity. A set property yields its String hash; otherwise the time
    // is mixed with an identity hash. fmix64 then spreads the bits.
    result = cachedSeed != NO_SEED ? cachedSeed.hashCode() : System.nanoTime() ^ System.identityHashCode(new Object());
    return Murmur3Hash.fmix64(result);
  }
}
