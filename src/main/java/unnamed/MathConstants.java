package unnamed;

/**
 * Double-precision constants computed once when the class loads: ln 2, machine epsilon taken as
 * the ulp of 1.0, its square and fourth roots, and the reciprocals of those roots. Each value is
 * assigned after the values it is derived from.
 */
public final class MathConstants
{
    public static final double invSqrtEpsilon;
    public static final double invFourthRootEpsilon;
    public static final double ln2;
    public static final double machineEpsilon;
    public static final double sqrtEpsilon;
    public static final double fourthRootEpsilon;

    public static final MathConstants instance;

    static
    {
        instance = new MathConstants();
        ln2 = Math.log(2.0D);
        machineEpsilon = (Math.ulp(1.0D));
        sqrtEpsilon = (Math.sqrt(machineEpsilon));
        fourthRootEpsilon = (Math.sqrt(sqrtEpsilon));
        invSqrtEpsilon = (1.0D / sqrtEpsilon);
        invFourthRootEpsilon = (1.0D / fourthRootEpsilon);

    }

}
