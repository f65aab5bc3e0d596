/*
 * Declares listener registration and a list lookup keyed by a code string.
 */
package unnamed;

import java.util.List;

public abstract interface ItemSource {
  public abstract void register(ItemListener item);
  
  public abstract List lookup(String code);
}
