// NMEA parser (com.github.petr_s.nmea): small working replacement; what the parser reports to.
package com.github.petr_s.nmea;

import java.util.List;

/**
 * Receives what {@link c} reads from NMEA sentences.
 */
public interface a {

    /**
     * Satellites in view (a list of unnamed.Satellite), the dilutions of precision, the fix type and
     * how many satellites the fix uses.
     */
    void a(List list, float hdop, float vdop, float pdop, c.c_2 type, int satellites);

    /** A position, once per fix time. */
    void b(MyLocation location);

    /** Each sentence read, while the parser's sentence flag is on. */
    void c(String sentence);
}
