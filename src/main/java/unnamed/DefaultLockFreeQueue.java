/*
 * Final LockFreeQueue subclass whose no-argument constructor passes false to its superclass.
 */
package unnamed;

public final class DefaultLockFreeQueue extends LockFreeQueue {
  public DefaultLockFreeQueue() {
    super(false);
  }
}
