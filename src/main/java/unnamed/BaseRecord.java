package unnamed;

import java.io.Serializable;

/**
 * The information field of an APRS packet: the text after the ':' of a frame, kept as raw bytes.
 * Its first byte is the data type identifier ('!' position, ';' object, ':' message ...).
 * Subclasses parse the bodies they know; the rest keep only the bytes.
 */
public abstract class BaseRecord implements Serializable {
    public byte[] raw;
    public String comment;
    /**
     * Course and speed the body carries, or null.
     */
    public VectorBase velocity;

    public BaseRecord() {
    }

    public BaseRecord(byte[] raw) {
        this.raw = raw;
    }

    /**
     * The data type identifier, or a space for a body built without bytes.
     */
    public char getSymbolCode() {
        return raw != null && raw.length > 0 ? (char) raw[0] : ' ';
    }

    public VectorBase getVelocity() {
        return velocity;
    }

    /**
     * What the station says about itself: the comment, or "" when there is none.
     */
    public String getDescription() {
        return comment == null ? "" : comment;
    }

    @Override
    public String toString() {
        return raw == null ? "" : new String(raw);
    }
}
