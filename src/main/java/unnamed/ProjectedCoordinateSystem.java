package unnamed;

import org.obrenix.proj4j.CoordinateReferenceSystem;

/** A BaseTrack whose coordinates are handled by a CrsProjector. */
public class ProjectedCoordinateSystem extends BaseTrack {
	/** Creates an instance whose projector is built from the given CRS definition string. */
	public ProjectedCoordinateSystem(double beta0, double time0, double[] r0, double[] v0, double[] omega, String crsid) {
		// The projector is set before initialize runs, so initialization can already use it; both
		// constructors keep this order.
		projection = new CrsProjector(crsid);
		initialize(beta0, time0, r0, v0, omega);
	}

	/** Creates an instance whose projector is built from the given coordinate reference system. */
	public ProjectedCoordinateSystem(double beta0, double time0, double[] r0, double[] v0, double[] omega, CoordinateReferenceSystem crs) {
		projection = new CrsProjector(crs);
		initialize(beta0, time0, r0, v0, omega);
	}

} /* ProjectedCoordinateSystem */
