package unnamed;

/**
 * The measures a LayoutCell is laid out with.
 */
public class CellMetrics {
}
