/*
 * Six tint choices; all() returns them in declaration order.
 */
package unnamed;

public enum Tint {
    BLACK,
    BLUE,
    GREEN,
    RED,
    TRANSPARENT,
    WHITE;

    public static Tint[] all(){
        return new Tint[]{BLACK,BLUE,GREEN,RED,TRANSPARENT,WHITE};
    }
}
