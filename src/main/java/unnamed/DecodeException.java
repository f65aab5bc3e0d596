package unnamed;

/**
 * Unchecked exception with no message of its own, thrown where input cannot be decoded.
 */
public class DecodeException extends RuntimeException
{
}
