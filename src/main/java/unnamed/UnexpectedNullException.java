/*
 * Gives null-pointer failures their own subtype, adding no fields or behavior.
 */
package unnamed;

public class UnexpectedNullException extends NullPointerException 
{
}
