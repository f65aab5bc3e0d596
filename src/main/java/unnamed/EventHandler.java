package unnamed;

/**
 * Single-method callback for a Notification2, so a lambda can implement it.
 */
public interface EventHandler {
   void handle(Notification2 notification);
}
