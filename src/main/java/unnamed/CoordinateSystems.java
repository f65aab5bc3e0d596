/*
 * Translates projection names into integer projection codes and turns comma-separated parameter
 * strings into reordered parameter lists for those codes. detectProjection matches a name by
 * prefix or exact text against one of two name lists chosen by from, and for the transverse-type
 * names it also inspects the fields of input to choose between codes. formatCoordinates switches
 * on the same code numbers, with origin choosing between two field layouts, and either pulls a
 * single value, reorders fields or falls back to calibration points for UTM. Both methods are
 * static and share no state.
 */
package unnamed;

import java.util.ArrayList;

public abstract class CoordinateSystems {

    /**
     * from 0 and 1 select two name lists; any other value, or a name matching neither list,
     * returns 0. Checks run in order and the first match wins. The three France zone names need an
     * exact match, not a prefix.
     */
    public static int detectProjection(String fs, String input, int from) {
        int nFrom = 0;
        if (from == 0) {
            if (fs.startsWith("UTM")) nFrom = 2;
            else if (fs.startsWith("Mercator")) nFrom = 3;
            else if (fs.startsWith("Swiss Grid")) nFrom = 4;
            else if (fs.startsWith("Lat/Long")) nFrom = 5;
            else if (fs.startsWith("(IG) Irish Grid")) nFrom = 6;
            else if (fs.startsWith("Transversal Mercator")) nFrom = 9;
            else if (fs.startsWith("Lambert 2SP")) nFrom = 8;
            else if (fs.equals("France Lambert I")) nFrom = 13;
            else if (fs.equals("France Lambert II")) nFrom = 14;
            else if (fs.equals("France Lambert III")) nFrom = 15;
            else if (fs.startsWith("Polyconic")) nFrom = 10;

        } else if (from == 1) {
            if (fs.startsWith("(UTM) Universal Transverse Mercator")) nFrom = 2;
            else if (fs.startsWith("Mercator")) nFrom = 3;
            else if (fs.startsWith("(SUI) Swiss Grid")) nFrom = 4;
            else if (fs.startsWith("Latitude/Longitude")) {
                // More than seven fields with fields 1 to 7 all non-blank makes this code 9, e.g.
                // "x,a,b,c,d,e,f,g" gives 9 while "x,a,b" gives 5; field 0 is never checked.
                String[] fff = input.split(",");
                if (fff.length > 7 && !fff[1].trim().isEmpty()
                        && !fff[2].trim().isEmpty()
                        && !fff[3].trim().isEmpty()
                        && !fff[4].trim().isEmpty()
                        && !fff[5].trim().isEmpty()
                        && !fff[6].trim().isEmpty()
                        && !fff[7].trim().isEmpty())
                    nFrom = 9;
                else
                    nFrom = 5;
            } else if (fs.startsWith("(IG) Irish Grid")) nFrom = 6;
            else if (fs.startsWith("Transverse Mercator")) {
                String[] fff = input.split(",");
                // Fields 1, 2 and 4 starting with these fixed literals select code 7 ahead of the
                // general case. Otherwise at least six fields with 1 to 5 non-blank give 9, and
                // anything else leaves 0, unlike the Latitude/Longitude branch, which falls back
                // to 5.
                if (fff.length >= 6 && fff[1].trim().startsWith("0") && fff[2].trim().startsWith("5.38763") && fff[4].trim().startsWith("155000")) {
                    nFrom = 7;
                } else if (fff.length >= 6 && !fff[1].trim().isEmpty()
                        && !fff[2].trim().isEmpty()
                        && !fff[3].trim().isEmpty()
                        && !fff[4].trim().isEmpty()
                        && !fff[5].trim().isEmpty())
                    nFrom = 9;
            } else if (fs.startsWith("Lambert Conformal Conic")) nFrom = 8;
            else if (fs.equals("(I) France Zone I")) nFrom = 13;
            else if (fs.equals("(II) France Zone II")) nFrom = 14;
            else if (fs.equals("(III) France Zone III")) nFrom = 15;
            else if (fs.startsWith("Polyconic (American)")) nFrom = 10;
            else if (fs.startsWith("(A)Lambert Azimuthual Equal Area")) nFrom = 12;
            else if (fs.startsWith("(SG) Swedish Grid")) nFrom = 17;
            else if (fs.startsWith("(ITA1) Italy Grid Zone 1")) nFrom = 22;
            else if (fs.startsWith("(ITA2) Italy Grid Zone 2")) nFrom = 23;
            else if (fs.startsWith("(VICMAP-TM) Victoria Aust.(pseudo AMG)")) nFrom = 20;
            else if (fs.startsWith("(VICGRID) Victoria Australia")) nFrom = 24;
            else if (fs.startsWith("(VG94) VICGRID94 Victoria Australia")) nFrom = 19;
            else if (fs.startsWith("(BNG) British National Grid")) nFrom = 18;
            else if (fs.startsWith("(MT0) Montana State Plane Zone 2500")) nFrom = 21;
            else if (fs.startsWith("(NZG) New Zealand Grid")) nFrom = 25;
        }
        return nFrom;
    }

    /**
     * Returns "" for any code without a case here and whenever a case's field checks fail, since
     * those cases swallow the exception and leave ret unchanged. The same code can read different
     * field positions depending on whether origin is 0.
     */
    public static String formatCoordinates(int proj, String input, ArrayList<TrackPoint> calibrationPoints, int origin) {
        String ret = "";
        String fff[];
        if (origin == 0) {
            switch (proj) {
                case 2: //UTM
                    try {
                        fff = input.split(",");
                        // The trimmed first field is the result, e.g. " 31N ,x" gives "31N".
                        if (!fff[0].trim().isEmpty()) ret = fff[0].trim();
                    } catch (Exception e) {
                        // Reached when input is null or splits to no fields, e.g. ",,". It takes
                        // the first non-null calibration point: its name if minLatitude is set,
                        // else UtmZones.utmZone of its minLongitude. A blank first field leaves
                        // "" with no fallback.
                        for (TrackPoint trk : calibrationPoints) {
                            if (trk == null) continue;
                            if (!Double.isNaN(trk.minLatitude)) {
                                ret = trk.name;
                                break;
                            } else if (!Double.isNaN(trk.minLongitude)) {
                                ret = String.valueOf(UtmZones.utmZone(trk.minLongitude));
                                break;
                            }
                        }
                    }
                    break;
                case 3: //mercator
                    ret = "0.0";
                    break;
                case 8: //Lambert Conformal Conic
                    fff = input.split(",");
                    try {
                        // Swaps the first two pairs of fields and keeps fields 4 and 5 in place:
                        // "a,b,c,d,e,f" becomes "c,d,a,b,e,f". Fewer than six fields throws out of
                        // bounds and leaves "".
                        ret = fff[2].trim() + "," + fff[3].trim() + "," + fff[0].trim() + "," + fff[1].trim() + "," + fff[4].trim() + "," + fff[5].trim();
                    } catch (Exception e) {
                    }
                    break;
                case 9: // Transverse Mercator
                    fff = input.split(",");
                    try {
                        // Fields 0 to 4 must all be non-blank; the explicit throw only jumps to
                        // the empty catch so ret stays "". Field 4 moves to third place:
                        // "a,b,c,d,e" becomes "a,b,e,c,d".
                        if (!fff[0].trim().isEmpty()
                                && !fff[2].trim().isEmpty()
                                && !fff[3].trim().isEmpty()
                                && !fff[4].trim().isEmpty()
                                && !fff[1].trim().isEmpty())
                            ret = fff[0].trim() + "," + fff[1].trim() + "," + fff[4].trim() + "," + fff[2].trim() + "," + fff[3].trim();
                        else throw new Exception();
                    } catch (Exception e) {
                    }
                    break;
                case 10: // Polyconic
                    fff = input.split(",");
                    // Unlike the other cases the first field is returned untrimmed.
                    ret = fff[0];
                    break;

            }
        } else {
            switch (proj) {
                case 2: //UTM
                    // Here input is ignored and the calibration-point lookup runs directly; with
                    // no point having either coordinate set, ret stays "".
                    for (TrackPoint trk : calibrationPoints) {
                        if (trk == null) continue;
                        if (!Double.isNaN(trk.minLatitude)) {
                            ret = trk.name;
                            break;
                        } else if (!Double.isNaN(trk.minLongitude)) {
                            ret = String.valueOf(UtmZones.utmZone(trk.minLongitude));
                            break;
                        }
                    }
                    break;
                case 3://mercator
                    ret = "0.0";
                    break;
                case 8: // Lambert
                    fff = input.split(",");
                    try {
                        // An exactly empty field 1 becomes the mean of fields 6 and 7, e.g. 44 and
                        // 49 give 46.5, and empty fields 4 and 5 default to "0.0". Fewer than
                        // eight fields or a non-numeric field 6 or 7 ends in the empty catch.
                        if (fff[1].equals("")) {
                            double parallel = (Double.parseDouble(fff[6].trim()) + Double.parseDouble(fff[7].trim())) / 2;
                            fff[1] = String.valueOf(parallel);
                        }
                        if (fff[4].equals("")) fff[4] = "0.0";
                        if (fff[5].equals("")) fff[5] = "0.0";
                        // Output order is fields 1, 2, 6, 7, 4, 5; fields 0 and 3 are dropped.
                        ret = fff[1].trim() + "," + fff[2].trim() + "," + fff[6].trim() + "," + fff[7].trim() + "," + fff[4].trim() + "," + fff[5].trim();
                    } catch (Exception e) {
                    }
                    break;
                case 9: //transversal
                    fff = input.split(",");
                    try {
                        // Requires fields 1 to 5 non-blank, the same test detectProjection uses
                        // for code 9, and swaps the first two: "x,a,b,c,d,e" becomes "b,a,c,d,e".
                        // Field 0 is dropped.
                        if (!fff[1].trim().isEmpty()
                                && !fff[2].trim().isEmpty()
                                && !fff[3].trim().isEmpty()
                                && !fff[4].trim().isEmpty()
                                && !fff[5].trim().isEmpty())
                            ret = fff[2].trim() + "," + fff[1].trim() + "," + fff[3].trim() + "," + fff[4].trim() + "," + fff[5].trim();
                        else throw new Exception();
                    } catch (Exception e) {
                    }
                    break;
                case 12: //Lambert Azimuthal equal surf.
                    fff = input.split(",");
                    try {
                        // Returns fields 2 and 1 in that order, e.g. "x,a,b" gives "b,a"; either
                        // one blank leaves "".
                        if (!fff[1].trim().isEmpty() && !fff[2].trim().isEmpty()) {
                            ret = fff[2].trim() + "," + fff[1].trim();
                        } else throw new Exception();
                    } catch (Exception e) {
                    }
                    break;
            }
        }
        return ret;
    }
}
