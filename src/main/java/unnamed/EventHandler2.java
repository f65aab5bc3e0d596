package unnamed;

/**
 * Receives one EventPayload for each handled event.
 */
public interface EventHandler2 {
      void handle(EventPayload holder);
   }
