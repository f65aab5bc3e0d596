package unnamed;

/**
 * The parameters ProjectionRegistry.createProjection builds a projection from: either the named
 * fields (angles in degrees), or, when values is set, the values a calibration spec gave, by
 * position.
 */
public class ProjectionParams {
    public Object[] values;
    public AbstractEllipsoid ellipsoid;
    public double latitudeOrigin;
    public double centralMeridian;
    public double standardParallel1;
    public double standardParallel2;
    public double scaleFactor = 1.0;
    public double falseEasting;
    public double falseNorthing;
}
