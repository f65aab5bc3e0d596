package org.obrenix.proj4j;

import org.obrenix.proj4j.datum.EPSG_DB_Adapter;

/**
 * Builds coordinate reference systems from a name ("EPSG:25830") or from proj4 parameters
 * ("+proj=utm +zone=30 ..."). An EPSG code is first looked up in the app's EPSG database
 * (EPSG_DB_Adapter, once Proj4Context has a context), then in the served library's registry.
 * Unknown codes and bad parameters throw the served library's (unchecked) exceptions.
 */
public class CRSFactory {

    private final org.locationtech.proj4j.CRSFactory factory = new org.locationtech.proj4j.CRSFactory();

    public CoordinateReferenceSystem createFromName(String name) {
        String params = lookupEpsg(name);
        if (params != null) {
            return createFromParameters(name, params);
        }
        return new CoordinateReferenceSystem(factory.createFromName(name));
    }

    public CoordinateReferenceSystem createFromParameters(String name, String paramStr) {
        return new CoordinateReferenceSystem(factory.createFromParameters(name, paramStr));
    }

    /**
     * The proj4 parameters of "EPSG:n" from the database, without the "<n>" key and the closing
     * "<>"; null for other names, unknown codes or before the context is set.
     */
    static String lookupEpsg(String name) {
        if (name == null || !name.toUpperCase().startsWith("EPSG:") || !Proj4Context.hasContext()) {
            return null;
        }
        EPSG_DB_Adapter db = EPSG_DB_Adapter.getDatumDBAdapter();
        db.open();
        String line = db.getEPSG(name.substring(5).trim());
        if (line == null) {
            return null;
        }
        String params = line.substring(line.indexOf('>') + 1);
        int end = params.lastIndexOf("<>");
        return (end >= 0 ? params.substring(0, end) : params).trim();
    }
}
