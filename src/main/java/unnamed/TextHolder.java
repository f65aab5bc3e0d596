/*
 * Mutable holder for one String, null until assigned.
 */
package unnamed;

public class TextHolder {

    public String text;

}
