package org.obrenix.proj4j;

/**
 * Builds coordinate reference systems from a name ("EPSG:25830") or from proj4 parameters
 * ("+proj=utm +zone=30 ..."). Unknown codes and bad parameters throw the served library's
 * (unchecked) exceptions.
 */
public class CRSFactory {

    private final org.locationtech.proj4j.CRSFactory factory = new org.locationtech.proj4j.CRSFactory();

    public CoordinateReferenceSystem createFromName(String name) {
        return new CoordinateReferenceSystem(factory.createFromName(name));
    }

    public CoordinateReferenceSystem createFromParameters(String name, String paramStr) {
        return new CoordinateReferenceSystem(factory.createFromParameters(name, paramStr));
    }
}
