/*
 * Hands the byte array straight to the BaseRecord constructor.
 */
package unnamed;

public class BytePayload extends BaseRecord {
    public BytePayload(byte[] bytes) {
        super(bytes);
    }
}
