/*
 * Abstract Runnable that adds no members of its own.
 */
package unnamed;

public abstract class RunnableBase implements Runnable {
}
