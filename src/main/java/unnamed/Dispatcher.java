/*
 * Delivers events with an optional completion callback; dispatch passes a null callback.
 */
package unnamed;

public abstract class Dispatcher {

   public abstract void dispatchWith(Object event, Runnable onComplete);

   public void dispatch(Object event) {
      dispatchWith(event, null);
   }

   public abstract void cancel();
}
