/*
 * Mutable holder for a tile query. It stores from/to base-tile and block coordinates, a zoom
 * level, a tile bitmask and a flag saying whether the bitmask is used. toString prints every field
 * in declaration order, so a query can be inspected as a whole.
 */
package unnamed;

public class QueryParameters {
	public long fromBaseTileX;
	public long fromBaseTileY;
	public long fromBlockX;
	public long fromBlockY;
	public int queryTileBitmask;
	public int queryZoomLevel;
	public long toBaseTileX;
	public long toBaseTileY;
	public long toBlockX;
	public long toBlockY;
	public boolean useTileBitmask;
	
	@Override
	public String toString() {
		return "QueryParameters [fromBaseTileX=" + fromBaseTileX
				+ ", fromBaseTileY=" + fromBaseTileY + ", fromBlockX="
				+ fromBlockX + ", fromBlockY=" + fromBlockY
				+ ", queryTileBitmask=" + queryTileBitmask + ", queryZoomLevel="
				+ queryZoomLevel + ", toBaseTileX=" + toBaseTileX
				+ ", toBaseTileY=" + toBaseTileY + ", toBlockX=" + toBlockX
				+ ", toBlockY=" + toBlockY + ", useTileBitmask=" + useTileBitmask
				+ "]";
	}
}
