package unnamed;

/**
 * Receives each FIT definition message (DefinitionMessage) read by a FitDecoder.
 */
public interface MessageDefinitionListener {
      void handle(DefinitionMessage holder);
   }
