package unnamed;

/**
 * Single-method callback for a DefinitionMessage, so a lambda can implement it.
 */
public interface EventHandler {
   void handle(DefinitionMessage notification);
}
