/*
 * Track that first builds a Lambert azimuthal projection from the datum and ellipsoid values, then
 * hands the start point and node arrays to initialize.
 */
package unnamed;

public class GeoTrackOverlay extends BaseTrack {

	public GeoTrackOverlay(double startX, double startY, double [] xnode, double [] ynode, double [] hnode, Datum datum, double ellipsoidk, double ellipsoidlo) {
		super();
		initReference(datum, ellipsoidk, ellipsoidlo);
		initialize(startX, startY, xnode, ynode, hnode);
	}

	public final void initReference(Datum datum, double ellipsoidk, double ellipsoidlo) {
		projection = new LambertAzimuthalProjection(datum, ellipsoidk, ellipsoidlo);
	}
}
