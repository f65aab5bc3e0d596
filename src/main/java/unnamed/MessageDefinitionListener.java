package unnamed;

/**
 * Receives each FIT definition message (Notification2) read by a Session2.
 */
public interface MessageDefinitionListener {
      void handle(Notification2 holder);
   }
