// NMEA parser (com.github.petr_s.nmea): small working replacement; a receiver that ignores everything until overridden.
package com.github.petr_s.nmea;

import java.util.List;

/**
 * An {@link a} whose methods do nothing, for receivers that want only some of them.
 */
public abstract class b implements a {

    @Override
    public void a(List list, float hdop, float vdop, float pdop, c.c_2 type, int satellites) {
    }

    @Override
    public void b(MyLocation location) {
    }

    @Override
    public void c(String sentence) {
    }
}
