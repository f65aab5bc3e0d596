// Small working replacement for MaterialShowcaseView (not served): told when a showcase left the screen, and how.
package uk.co.deanwild.materialshowcaseview;

public interface IDetachedListener {
    void onShowcaseDetached(MaterialShowcaseView showcaseView, boolean wasDismissed, boolean wasSkipped);
}
