/*
 * Callback interface reporting a boolean state change for a MaterialShowcaseView.
 */
package unnamed;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public interface ShowcaseStateListener {
    void onStateChanged(MaterialShowcaseView showcaseView, boolean state);
}
