/*
 * Passes its WidgetRun to the DimensionWidget constructor and adds nothing.
 */
package unnamed;

public class WaypointBaseView extends DimensionWidget {

    public WaypointBaseView(WidgetRun run) {
        super(run);
    }
}
