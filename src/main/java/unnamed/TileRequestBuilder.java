/*
 * A mutable set of public request fields that callers assign directly. build passes the builder
 * itself to a new TileRequest, so the fields should be set before it is called.
 */
package unnamed;

public class TileRequestBuilder
{
    public GeoBoundingBox source;

    public MapFileHeader tileKey;

    public KeyValuePair[] extras;

    public String label;

    public byte type;

    public byte maxZoom;

    public byte minZoom;

    public KeyValuePair[] layers;

    public long timestamp;

    public int count;

    public long length;

    public int flags;

    public TileRequest build()
    {
        return new TileRequest(this);
    }
}
