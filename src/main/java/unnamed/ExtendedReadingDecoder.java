package unnamed;

/**
 * A decoder whose format can also carry air pressure (BTHome).
 */
public class ExtendedReadingDecoder extends ReadingDecoder {
}
