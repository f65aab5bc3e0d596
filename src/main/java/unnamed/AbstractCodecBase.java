/*
 * Abstract subclass of CodecBase that adds no members or behaviour of its own.
 */
package unnamed;

public abstract class AbstractCodecBase
   extends CodecBase
{
}
