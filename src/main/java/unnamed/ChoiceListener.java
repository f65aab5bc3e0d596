/*
 * Callback receiving a selected key and a flag named fromChildren.
 */
package unnamed;

public interface ChoiceListener {
    void onChoice(String key, boolean fromChildren);
}
