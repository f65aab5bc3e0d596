package unnamed;

/**
 * Maps one Point22 to another; implementations define the transformation.
 */
public abstract interface Converter {
    public abstract Point22 convert(Point22 mp);
}
