/*
 * Converts slope values between units coded 0, 1 and 2 by first turning the input into unit 0 and
 * then into the target. Unit 1 is percent grade, so 100 becomes atan(1) = 45, making unit 0
 * degrees. Converting 100 from unit 1 to unit 2 gives 45 * 17.777777778, about 800. Unknown codes
 * leave the value unchanged at that step.
 */
package unnamed;

public abstract class UnitConverter {

    public static double convert(int from, int to, double value) {
        if (from == to) return value;


        switch (from) {
            case 0:
                break;
            case 1:
                value = Math.toDegrees( Math.atan(value/100.0));
                break;
            case 2:
                value = value/17.777777778;
                break;
        }


        switch (to) {
            case 0:
                break;

            case 1:
                value = Math.tan( Math.toRadians(value)) * 100.0;
                break;
            case 2:
                value = value * 17.777777778;
                break;
        }

        return value;
    }
}
