/*
 * Line-cap styles parsed from exact lowercase names. Any other value, including null, throws
 * IllegalArgumentException.
 */
package unnamed;

public enum LineCap2 {
    BUTT, ROUND, SQUARE;
    
    public static LineCap2 fromName(String lineCap) {
        if( "butt".equals(lineCap)  ){
            return BUTT;
        }else if( "round".equals(lineCap) ){
            return ROUND;
        }else if( "square".equals(lineCap) ){
            return SQUARE;
        }else{
            throw  new IllegalArgumentException("Invalid value for Align: " + lineCap);
        }
    }
}
