package com.teldarix.stravazpot.upload.model;

/**
 * Format of an uploaded file, with the service's name for it.
 */
public enum DataType {
    FIT("fit"), FIT_GZ("fit.gz"), TCX("tcx"), TCX_GZ("tcx.gz"), GPX("gpx"), GPX_GZ("gpx.gz");

    public final String rawValue;

    DataType(String rawValue) {
        this.rawValue = rawValue;
    }

    @Override
    public String toString() {
        return rawValue;
    }
}
