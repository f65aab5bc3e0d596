/*
 * Parses a WKT coordinate-system string into a tree of nested node objects and turns that tree
 * into a proj4 parameter string. The static parse reads the keyword before the first '[' and hands
 * the whole string to a PROJCS, COMPD_CS or GEOGCS node. Each node's parse strips its own keyword
 * and outer brackets with eliminaCode, finds child keywords with indexOf, cuts each child's text
 * out with lastCorchete and passes it to a new child node's parse. toProj4Params then walks from
 * PROJCS down through PARAMETER, GEOGCS, DATUM, SPHEROID and UNIT, each adding space-terminated
 * pieces, so it can only run on nodes whose parse has already filled their fields.
 */
package org.obrenix.proj4j.wkt;

import java.util.ArrayList;
import java.util.List;

import org.obrenix.proj4j.datum.Ellipsoid;

public class Wkt {

    /**
     * Assumes cad begins with code. The keyword is cut off, and then the first and last characters
     * of the rest, the brackets, are dropped. For example UNIT["m",1] becomes "m",1 with its
     * quotes still present. The trim after the keyword lets a space sit between the keyword and
     * '['.
     */
    private static String eliminaCode(String cad, String code) {
        String s2 = cad.substring(code.length()).trim();
        s2 = s2.substring(1, s2.length() - 1).trim();
        return s2;
    }

    // Returns the index just past the bracket that closes the first opened one, or -1
    private static int lastCorchete(String cad) {
        // Counting depth lets nested children pass through, so the match is the bracket that
        // closes the first one. Tracing A[B[1],2],C: depth is 1 at index 1, 2 at 3, 1 at 5 and 0
        // at 8, so the method returns 9, and substring(0, 9) gives A[B[1],2].
        int depth = 0;
        for (int i = 0; i < cad.length(); i++) {
            if (cad.charAt(i) == '[') {
                depth++;
            } else if (cad.charAt(i) == ']') {
                depth--;
                if (depth <= 0) {
                    return ++i;
                }
            }
        }
        return -1;
    }

    /**
     * The keyword is the raw text before the first '['. It is not trimmed, so it must be directly
     * followed by the bracket to match. A string with no '[' or with any other keyword yields
     * null.
     */
    public static CS parse(String cadena) {
        cadena = cadena.trim();
        int index = cadena.indexOf('[');
        if (index > -1) {
            String ini = cadena.substring(0, index);
            switch (ini) {
                case PROJCS.code:
                    return (CS)new PROJCS().parse(cadena);
                case COMPD_CS.code:
                    return (CS)new COMPD_CS().parse(cadena);
                case GEOGCS.code:
                    // A bare GEOGCS is wrapped in a PROJCS whose projection is named
                    // "longitudelatitude", so toProj4Params emits +proj=longlat. It adds no
                    // parameters and no linear unit, only the datum pieces.
                    Wkt.PROJCS result = new PROJCS();
                    result.geogcs = (Wkt.GEOGCS)new GEOGCS().parse(cadena);
                    result.name = "noname";
                    result.projection = new PROJECTION();
                    result.projection.name = "longitudelatitude";
                    return result;
            }
        }
        return null;
    }

    public interface PROJ4PARAM {
        String toProj4Params();
    }

    public interface Parseable {
        Parseable parse(String cadena);
    }

    public interface CS extends Parseable,PROJ4PARAM {

    }

    public static class PROJCS implements CS {
        public final static String code = "PROJCS";
        String name;
        GEOGCS geogcs;
        PROJECTION projection;
        /**
         * Filled in WKT order by parse. Each entry's toMeter is overwritten from linearUnit every
         * time toProj4Params runs.
         */
        List<PARAMETER> parameters = new ArrayList<>();
        UNIT linearUnit;

        AXIS axis1;
        AXIS axis2;
        AUTHORITY authority;

        @Override
        public Parseable parse(String cadena) {
            cadena = eliminaCode(cadena, PROJCS.code);
            int currentIndex = cadena.indexOf(",");
            // The name is everything before the first comma, with its quotes removed.
            this.name = cadena.substring(0, currentIndex).replace("\"", "").trim();

            currentIndex = cadena.indexOf(GEOGCS.code, currentIndex);
            // lastCorchete measures from the start of the substring, so currentIndex is added back
            // to get the child's end in cadena.
            int lastCorchete = lastCorchete(cadena.substring(currentIndex));
            this.geogcs = (Wkt.GEOGCS)new GEOGCS().parse(cadena.substring(currentIndex, lastCorchete + currentIndex));

            // The search starts at the GEOGCS keyword, not past its end, and finds the first
            // PROJECTION text after it.
            currentIndex = cadena.indexOf(PROJECTION.code, currentIndex);
            lastCorchete = lastCorchete(cadena.substring(currentIndex));
            this.projection = (Wkt.PROJECTION)new PROJECTION().parse(cadena.substring(currentIndex, lastCorchete + currentIndex));

            int paramIndex;
            // Each pass finds the next PARAMETER and resumes one character past its keyword. When
            // the loop ends, currentIndex sits inside the last PARAMETER, or at PROJECTION if
            // there are none.
            while ((paramIndex = cadena.indexOf(PARAMETER.code, currentIndex)) > -1) {
                lastCorchete = lastCorchete(cadena.substring(paramIndex));
                parameters.add((Wkt.PARAMETER)new PARAMETER().parse(cadena.substring(paramIndex, lastCorchete + paramIndex)));
                currentIndex = paramIndex + 1;
            }
            // Searching from that point skips the angular UNIT inside GEOGCS, so the UNIT found
            // here is the linear unit of the projected system.
            currentIndex = cadena.indexOf(UNIT.code, currentIndex);
            if(currentIndex > -1) {
                lastCorchete = lastCorchete(cadena.substring(currentIndex));
                this.linearUnit = (Wkt.UNIT)new UNIT().parse(cadena.substring(currentIndex, lastCorchete + currentIndex));
            }
            currentIndex = cadena.indexOf(AXIS.code, currentIndex);
            if(currentIndex>-1){
                lastCorchete = lastCorchete(cadena.substring(currentIndex));
                axis1 =(Wkt.AXIS)new AXIS().parse(cadena.substring(currentIndex, lastCorchete + currentIndex));

                // The second AXIS is searched from one character past the first, so the same AXIS
                // is not matched twice.
                currentIndex = cadena.indexOf(AXIS.code, currentIndex+1);
                lastCorchete = lastCorchete(cadena.substring(currentIndex));
                axis2 =(Wkt.AXIS)new AXIS().parse(cadena.substring(currentIndex, lastCorchete + currentIndex));
            }

            return this;
        }

        @Override
        public String toProj4Params() {
            StringBuilder builder = new StringBuilder();

            // Add projection info
            switch(projection.name) {
                case "transversemercator":
                    builder.append("+proj=tmerc ");
                    break;
                case "lambertazimuthalequalarea":
                    builder.append("+proj=laea ");
                    break;
                case "cassinisoldner":
                    builder.append("+proj=cass ");
                    break;
                case "lambertconformalconic":
                case "lambertconformalconic1sp":
                case "lambertconformalconic2sp":
                    builder.append("+proj=lcc ");
                    break;
                case "mercator1sp":
                case "mercator2sp":
                case "mercator":
                case "popularvisualisationpseudomercator":
                    builder.append("+proj=merc ");
                    break;
                case "albers":
                case "albersconicequalarea":
                    builder.append("+proj=aea ");
                    break;
                case "obliquestereographic":
                    builder.append("+proj=sterea ");
                    break;
                case "polarstereographic":
                    builder.append("+proj=stere ");
                    break;
                case "newzealandmapgrid":
                    builder.append("+proj=nzmg ");
                    break;
                case "hotineobliquemercator":
                case "obliquemercator":
                    builder.append("+proj=omerc ");
                    break;
                case "equidistantcylindrical":
                case "equidistantcylindrical(spherical)":
                    builder.append("+proj=eqc ");
                    break;
                case "krovak":
                    builder.append("+proj=krovak ");
                    break;
                case "stereographic":
                    builder.append("+proj=stere ");
                    break;
                case "longitudelatitude":
                    builder.append("+proj=longlat ");
                    break;
            }
            for (Wkt.PARAMETER parameter : this.parameters) {
                // When there is no linear unit, the factor is 1. As an example, a unit factor of
                // 0.3048 with a false easting of 1000 gives an +x_0 of about 304.8.
                parameter.toMeter = this.linearUnit != null ? this.linearUnit.conversionFactor : 1;
                builder.append(parameter.toProj4Params());
            }

            // Add datum info
            builder.append(geogcs.toProj4Params());

            // Add Unit info
            if (this.linearUnit != null) {
                builder.append(linearUnit.toProj4Params());
            }
            return builder.toString().trim();
        }


    }

    public static class GEOGCS implements CS {
        public final static String code = "GEOGCS";
        String name;
        DATUM datum;
        PRIMEM primem;
        UNIT angularUnit;
        AXIS axis1;
        AXIS axis2;
        AUTHORITY authority;

        @Override
        public Parseable parse(String cadena) {
            // DATUM, PRIMEM, UNIT and AXIS are each searched from the name's comma, so their order
            // inside the GEOGCS does not matter. The first UNIT found after the name becomes the
            // angular unit.
            cadena = eliminaCode(cadena, GEOGCS.code);
            int commaIndex = cadena.indexOf(",");
            this.name = cadena.substring(0, commaIndex).replace("\"", "").trim();

            int currentIndex = cadena.indexOf(DATUM.code, commaIndex);
            int lastCorchete = lastCorchete(cadena.substring(currentIndex));
            this.datum = (Wkt.DATUM)new DATUM().parse(cadena.substring(currentIndex, lastCorchete + currentIndex));

            currentIndex = cadena.indexOf(PRIMEM.code, commaIndex);
            lastCorchete = lastCorchete(cadena.substring(currentIndex));
            this.primem = (Wkt.PRIMEM)new PRIMEM().parse(cadena.substring(currentIndex, lastCorchete + currentIndex));

            currentIndex = cadena.indexOf(UNIT.code, commaIndex);
            lastCorchete = lastCorchete(cadena.substring(currentIndex));
            this.angularUnit = (Wkt.UNIT)new UNIT().parse(cadena.substring(currentIndex, lastCorchete + currentIndex));

            currentIndex = cadena.indexOf(AXIS.code, commaIndex);
            if(currentIndex>-1){
                lastCorchete = lastCorchete(cadena.substring(currentIndex));
                axis1 =(Wkt.AXIS)new AXIS().parse(cadena.substring(currentIndex, lastCorchete + currentIndex));

                currentIndex = cadena.indexOf(AXIS.code, currentIndex+1);
                lastCorchete = lastCorchete(cadena.substring(currentIndex));
                axis2 =(Wkt.AXIS)new AXIS().parse(cadena.substring(currentIndex, lastCorchete + currentIndex));
            }

            return this;
        }

        @Override
        public String toProj4Params() {
            // Only the datum reaches the output. The prime meridian, angular unit and axes are
            // parsed but add nothing.
            return "" + this.datum.toProj4Params();
        }


    }

    public static class COMPD_CS implements CS {
        public final static String code = "COMPD_CS";
        String name;
        CS head;
        CS tail;

        AUTHORITY authority;

        @Override
        public Parseable parse(String cadena) {
            cadena = eliminaCode(cadena, COMPD_CS.code);
            int currentIndex = cadena.indexOf(",");
            this.name = cadena.substring(0, currentIndex).replace("\"", "").trim();
            // Dropping the name and its comma makes the remainder start with the first child's
            // keyword.
            cadena = cadena.substring(currentIndex+1).trim();

            String typeCS = cadena.substring(0, cadena.indexOf('['));
            // lastCorchete on the whole remainder returns the end of the first child, the head.
            currentIndex = lastCorchete(cadena);
            if (typeCS.equals(PROJCS.code)) {
                this.head = (Wkt.PROJCS) new PROJCS().parse(cadena.substring(0, currentIndex));
            } else if (typeCS.equals(GEOGCS.code)) {
                this.head = (Wkt.GEOGCS) new GEOGCS().parse(cadena.substring(0, currentIndex));
            }
            // The +1 skips the comma that separates the head from the tail.
            cadena = cadena.substring(currentIndex+1).trim();

            typeCS = cadena.substring(0, cadena.indexOf('['));
            currentIndex = lastCorchete(cadena);
            // A child keyword other than PROJCS or GEOGCS leaves head or tail null.
            if (typeCS.equals(PROJCS.code)) {
                this.tail = (Wkt.PROJCS) new PROJCS().parse(cadena.substring(0, currentIndex));
            } else if (typeCS.equals(GEOGCS.code)) {
                this.tail = (Wkt.GEOGCS) new GEOGCS().parse(cadena.substring(0, currentIndex));
            }
            return this;
        }

        @Override
        public String toProj4Params() {
            // A compound system produces an empty parameter string whatever its children hold.
            StringBuilder builder = new StringBuilder();
            return builder.toString();
        }


    }

    public static class PROJECTION implements Parseable {
        public static String code = "PROJECTION";
        public String name;
        AUTHORITY authority;

        @Override
        public Parseable parse(String cadena) {
            cadena = eliminaCode(cadena, PROJECTION.code);
            int currentIndex = cadena.indexOf(",");
            // When a comma follows the name, for example before an AUTHORITY, only the part before
            // it is the name. Otherwise the whole content is the name.
            if (currentIndex > 0) {
                this.name = cadena.substring(0, currentIndex).replace("\"", "").trim();
            } else {
                this.name = cadena.replace("\"", "").trim();
            }
            // Normalising lets the switch in PROJCS.toProj4Params match spelling variants, so
            // Lambert_Conformal_Conic_2SP becomes lambertconformalconic2sp.
            this.name = this.name.replace(" ", "").replace("_", "").toLowerCase();

            return this;
        }

    }

    public static class PARAMETER implements Parseable,PROJ4PARAM {
        public static String code = "PARAMETER";
        String name;
        double value;
        // The linear unit's metres, set by PROJCS: +x_0 and +y_0 are in metres, the WKT values in that unit
        double toMeter = 1;

        @Override
        public Parseable parse(String cadena) {
            cadena = eliminaCode(cadena, PARAMETER.code);
            String[] param = cadena.split(",");
            // Splitting on commas takes the name from the first piece and the value from the
            // second. For example PARAMETER["false_easting",500000] gives the name falseeasting
            // and the value 500000.0.
            this.name = param[0].replace("\"", "").trim();
            this.name = this.name.replace(" ", "").replace("_", "").toLowerCase();
            this.value = Double.parseDouble(param[1].trim());
            return this;
        }

        @Override
        public String toProj4Params() {
            StringBuilder builder = new StringBuilder();
            // Only false easting and false northing take the unit factor. Angles and the scale
            // factor pass through unchanged.
            double factor = 1;
            switch(this.name) {
                case "standardparallel1":
                    builder.append("+lat_1=");
                    break;
                case "standardparallel2":
                    builder.append("+lat_2=");
                    break;
                case "latitudeoforigin":
                case "latitudeofcenter":
                    builder.append("+lat_0=");
                    break;
                case "longitudeofcenter":
                case "centralmeridian":
                    builder.append("+lon_0=");
                    break;
                case "scalefactor":
                    builder.append("+k=");
                    break;
                case "falsenorthing":
                    builder.append("+y_0=");
                    factor = this.toMeter;
                    break;
                case "falseeasting":
                    builder.append("+x_0=");
                    factor = this.toMeter;
                    break;
                case "azimuth":
                    builder.append("+alpha=");
                    break;
                case "rectifiedgridangle":
                    builder.append("+gamma=");
                    break;
                default:
                    // A parameter name not listed adds nothing to the output.
                    return "";
            }
            // The value is printed with Java's double formatting, so a scale factor of 0.9996
            // gives "+k=0.9996 ".
            builder.append(value * factor).append(" ");
            return builder.toString();
        }

    }

    public static class PRIMEM implements Parseable {
        public static String code = "PRIMEM";
        String name;
        double longitude;

        AUTHORITY authority;

        @Override
        public Parseable parse(String cadena) {
            cadena = eliminaCode(cadena, PRIMEM.code);
            String[] param = cadena.split(",");
            this.name = param[0].replace("\"", "").trim();
            // The prime meridian longitude is read here, but it is not used by any toProj4Params.
            this.longitude = Double.parseDouble(param[1].trim());
            return this;
        }


    }

    public static class UNIT implements Parseable , PROJ4PARAM {
        public static String code = "UNIT";
        String name;
        double conversionFactor;

        AUTHORITY authority;

        @Override
        public Parseable parse(String cadena) {
            cadena = eliminaCode(cadena, UNIT.code);
            String[] param = cadena.split(",");
            // The name is lowercased, so only names that lowercase to exactly m, ft or
            // foot_survey_us produce +units. Others give +to_meter from the conversion factor.
            this.name = param[0].replace("\"", "").trim().toLowerCase();
            this.conversionFactor = Double.parseDouble(param[1].trim());
            return this;
        }

        @Override
        public String toProj4Params() {

            StringBuilder builder = new StringBuilder();

            switch(this.name) {
                case "m":
                case "ft":
                    builder.append("+units=").append(this.name).append(" ");
                    break;
                case "foot_survey_us":
                    builder.append("+units=us-ft ");
                    break;
                default:
                    // A UNIT["metre",1] falls to this branch and gives "+to_meter=1.0 ".
                    builder.append("+to_meter=").append(this.conversionFactor).append(" ");
            }
            return builder.toString();
        }


    }

    public static class AUTHORITY implements Parseable {
        public static String code = "AUTHORITY";
        String name;
        String value;

        @Override
        public Parseable parse(String cadena) {
            cadena = eliminaCode(cadena, AUTHORITY.code);
            String[] param = cadena.split(",");
            this.name = param[0].replace("\"", "").trim();
            // Both the authority name and its code are stored as strings with their quotes
            // removed.
            this.value = param[1].replace("\"", "").trim();
            return this;
        }
    }

    public static class AXIS implements Parseable {
        public static String code = "AXIS";
        String name;
        AXISCODE value;

        @Override
        public Parseable parse(String cadena) {
            cadena = eliminaCode(cadena, AXIS.code);
            String[] param = cadena.split(",");
            // The axis name is uppercased, but the direction is not.
            this.name = param[0].replace("\"", "").trim().toUpperCase();
            try{
                // valueOf matches the trimmed direction exactly and is case sensitive. A lowercase
                // or unknown direction throws IllegalArgumentException and is stored as OTHER.
                this.value = AXISCODE.valueOf(param[1].trim());
            }catch(IllegalArgumentException e){
                this.value = AXISCODE.OTHER;
            }

            return this;
        }

        public enum AXISCODE{
            NORTH,SOUTH,EAST,WEST,UP,DOWN,OTHER
        }
    }

    public static class DATUM implements Parseable , PROJ4PARAM{
        public static String code = "DATUM";
        String name;
        SPHEROID spheroid;
        /**
         * Holds up to seven shift values. Any slot not given by TOWGS84 stays 0.
         */
        double[] toWGS84 = new double[7];

        AUTHORITY authority;

        private String checkDatum() {
            // The tests rely on name having been lowercased in parse. They run in order, so the
            // first match wins. For example north_american_datum_1983 contains north, american and
            // 83 and gives NAD83. A name matching none of them returns null.
            if (this.name != null) {
                if (this.name.contains("nad27") || (this.name.contains("north") && this.name.contains("american") && this.name.contains("27"))) {
                    // The returned pieces end with a space, like the other pieces.
                    return "+datum=NAD27 ";
                } else if (this.name.contains("osgb") && this.name.contains("36")) {
                    return "+datum=OSGB36 ";
                } else if (this.name.contains("wgs") && this.name.contains("84")) {
                    return "+datum=WGS84 ";
                } else if (this.name.contains("nad83") || (this.name.contains("north") && this.name.contains("american") && this.name.contains("83"))) {
                    return "+datum=NAD83 ";
                }
            }
            return null;
        }

        @Override
        public Parseable parse(String cadena) {
            cadena = eliminaCode(cadena, DATUM.code);
            int currentIndex = cadena.indexOf(",");
            // The name is lowercased so that checkDatum's substring tests can compare against
            // lowercase text.
            this.name = cadena.substring(0, currentIndex).replace("\"", "").trim().toLowerCase();

            currentIndex = cadena.indexOf(SPHEROID.code, currentIndex);
            int lastCorchete = lastCorchete(cadena.substring(currentIndex));
            this.spheroid = (Wkt.SPHEROID)new SPHEROID().parse(cadena.substring(currentIndex, lastCorchete + currentIndex));

            // The search starts at the beginning of the datum content.
            currentIndex = cadena.indexOf("TOWGS84");
            if (currentIndex > -1) {
                lastCorchete = lastCorchete(cadena.substring(currentIndex));
                // The +8 skips the seven letters of TOWGS84 and its '['. The -1 drops the closing
                // ']', leaving only the comma-separated numbers.
                String toWGS84 = cadena.substring(currentIndex + 8, lastCorchete + currentIndex - 1);
                String[] params = toWGS84.split(",");
                // At most seven values are read. A three-value TOWGS84[446.448,-125.157,542.06]
                // fills slots 0 to 2 and leaves slots 3 to 6 at 0.
                for (int i = 0; i < params.length && i < 7; i++) {
                    this.toWGS84[i] = Double.parseDouble(params[i].trim());
                }
            }

            return this;
        }

        @Override
        public String toProj4Params() {
            StringBuilder builder = new StringBuilder();
            String datum = checkDatum();
            builder.append(this.spheroid.toProj4Params());
            builder.append("+towgs84=");
            builder.append(this.toWGS84[0]).append(",");
            builder.append(this.toWGS84[1]).append(",");
            builder.append(this.toWGS84[2]).append(",");
            builder.append(this.toWGS84[3]).append(",");
            builder.append(this.toWGS84[4]).append(",");
            builder.append(this.toWGS84[5]).append(",");
            builder.append(this.toWGS84[6]).append(" ");

            // A recognised datum name is used alone only when all seven shifts are zero. Otherwise
            // the output is the ellipsoid's +a and +b plus all seven +towgs84 values. An
            // unrecognised name always gets the long form, even when every shift is zero.
            return datum!=null && this.toWGS84[0]==0 &&
                    this.toWGS84[1]==0 &&
                    this.toWGS84[2]==0 &&
                    this.toWGS84[3]==0 &&
                    this.toWGS84[4]==0 &&
                    this.toWGS84[5]==0 &&
                    this.toWGS84[6]==0 ? datum : builder.toString();
        }


    }

    public static class SPHEROID implements Parseable, PROJ4PARAM {
        public static String code = "SPHEROID";
        String name;
        double a;
        double invFlatt;
        AUTHORITY authority;

        @Override
        public Parseable parse(String cadena) {
            cadena = eliminaCode(cadena, SPHEROID.code);
            String[] param = cadena.split(",");
            this.name = param[0].replace("\"", "").trim();
            this.a = Double.parseDouble(param[1].trim());
            // The third value is the inverse flattening, where 0 is taken to mean a sphere.
            this.invFlatt = Double.parseDouble(param[2].trim());
            return this;
        }

        @Override
        public String toProj4Params() {
            StringBuilder builder = new StringBuilder();
            double b = 0;
            // b is set equal to a only for a sphere. Otherwise 0 is passed together with invFlatt.
            // In both cases +a and +b are read back from the constructed Ellipsoid, not from the
            // parsed fields.
            if(invFlatt==0) b = a;
            Ellipsoid ellipsoid = new Ellipsoid("noname",a,b,invFlatt,"");
            builder.append("+a=").append(ellipsoid.getA()).append(" ");
            builder.append("+b=").append(ellipsoid.getB()).append(" ");
            return builder.toString();
        }
    }
}
