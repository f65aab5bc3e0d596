/*
 * Holds four named int constants; two are set in the static block, so they are not compile-time
 * constants and are read at run time.
 */
package unnamed;

public abstract class CardViewColors {
    public static final int cardview_dark_background;
    public static final int cardview_light_background;
    public static final int cardview_shadow_end_color = 2131099727;
    public static final int cardview_shadow_start_color = 2131099728;

    static {
        cardview_dark_background = 2131099725;
        cardview_light_background = 2131099726;
    }
}
