/*
 * Adapts a proj4j coordinate reference system to the MapProjection interface. The CRS's projection
 * is cached once. Both apply methods run through it to convert between latitude/longitude and
 * easting/northing.
 */
package unnamed;

import org.obrenix.proj4j.CRSFactory;
import org.obrenix.proj4j.CoordinateReferenceSystem;
import org.obrenix.proj4j.ProjCoordinate;
import org.obrenix.proj4j.proj.Projection;

public class CrsProjector extends MapProjection{
    public final CoordinateReferenceSystem crs;
    public final Projection projection2;
    /**
     * The CRS is wrapped in a CrsDescriptor for the superclass, and its projection is kept in
     * projection2 for the apply methods.
     */
    public CrsProjector(CoordinateReferenceSystem crs){
        super(new CrsDescriptor(crs));
        this.crs=crs;
        projection2 = crs.getProjection();
    }
    /**
     * Parses a proj4 parameter string into a CRS named "noname", then delegates to the CRS
     * constructor.
     */
    public CrsProjector( String proj4Parameters){
        this(new CRSFactory().createFromParameters("noname", proj4Parameters));
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public double[] applyForward(double latitude, double longitude, double[] result) {
        // A supplied result array is reused and needs at least two elements; null allocates a new
        // one.
        if(result==null) result = new double[2];
        // proj4j takes x as longitude and y as latitude, so the arguments are swapped here.
        ProjCoordinate source = new ProjCoordinate(longitude,latitude);
        ProjCoordinate target = new ProjCoordinate();
        projection2.project(source,target);
        result[0] = target.x;
        result[1] = target.y;
        return result;
    }

    @Override
    public double[] applyInverse(double easting, double northing, double[] result) {
        if(result==null) result = new double[2];
        ProjCoordinate source = new ProjCoordinate(easting,northing);
        ProjCoordinate target = new ProjCoordinate();
        projection2.inverseProject(source,target);
        // Swapped back so the result is latitude, then longitude, in the same order as the forward
        // method's arguments.
        result[0] = target.y;
        result[1] = target.x;
        return result;
    }

    public CoordinateReferenceSystem getCrs() {
        return crs;
    }
}
