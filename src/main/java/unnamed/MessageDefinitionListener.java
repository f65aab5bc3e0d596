package unnamed;

/**
 * Receives each FIT definition message (Notification2) read by a FitDecoder.
 */
public interface MessageDefinitionListener {
      void handle(Notification2 holder);
   }
