/*
 * Three mesh kinds, each tagged with a short code; INVALID uses 255.
 */
package unnamed;

public enum MeshType {
    NORMAL((short) 0),

    IRREGULAR((short) 1),

    INVALID((short) 255);


    public final short code;

    MeshType(short c) {
        this.code = c;
    }
}
