/*
 * Abstract provider whose subclasses return a current MyLocation.
 */
package unnamed;

import com.github.petr_s.nmea.MyLocation;

public abstract class LocationSource {
    public abstract  MyLocation getLocation();
}
