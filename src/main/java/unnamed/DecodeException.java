package unnamed;

/**
 * Checked exception with no message or cause of its own.
 */
public class DecodeException extends Exception
{
}
