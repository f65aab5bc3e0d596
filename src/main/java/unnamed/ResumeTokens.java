/*
 * Holds a shared RESUME_TOKEN marker constant built as a BracketedString.
 */
package unnamed;

public abstract class ResumeTokens {
   public static final BracketedString RESUME_TOKEN = new BracketedString("RESUME_TOKEN");
}
