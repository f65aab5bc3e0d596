package unnamed;

/**
 * One entry of the server's answer to an upload: the id an element was sent with, and the id and
 * version it has now (both null for a deleted element).
 */
public class OsmResponse {
    public final long oldId;
    public final Long newId;
    public final Integer newVersion;

    public OsmResponse(long oldId, Long newId, Integer newVersion) {
        this.oldId = oldId;
        this.newId = newId;
        this.newVersion = newVersion;
    }
}
