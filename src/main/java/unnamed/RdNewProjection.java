package unnamed;

/** The Dutch grid (Rijksdriehoeksmeting, RD New): oblique stereographic on Amersfoort / Bessel 1841. */
public class RdNewProjection extends Proj4Projection {

    public static final Datum AMERSFOORT = new Datum("Amersfoort", "Netherlands", "Bessel 1841", 593, 26, 478, 0, 0, 0, 0);

    public RdNewProjection() {
        super(AMERSFOORT, "+proj=sterea +lat_0=52.15616055555555 +lon_0=5.38763888888889 +k=0.9999079 +x_0=155000 +y_0=463000");
    }
}
