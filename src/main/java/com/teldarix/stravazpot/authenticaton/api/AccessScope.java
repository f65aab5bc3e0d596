package com.teldarix.stravazpot.authenticaton.api;

/**
 * What the app asks to be allowed, as the "scope" of the login page.
 */
public enum AccessScope {
    PUBLIC("read"),
    VIEW_PRIVATE("read,activity:read_all"),
    WRITE("read,activity:write"),
    VIEW_PRIVATE_WRITE("read,read_all,profile:read_all,activity:read_all,activity:write");

    public final String rawValue;

    AccessScope(String rawValue) {
        this.rawValue = rawValue;
    }

    @Override
    public String toString() {
        return rawValue;
    }
}
