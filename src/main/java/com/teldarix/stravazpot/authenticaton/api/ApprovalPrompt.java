package com.teldarix.stravazpot.authenticaton.api;

/**
 * Whether the login page asks again for approval an athlete already gave ("auto": only if needed).
 */
public enum ApprovalPrompt {
    AUTO("auto"), FORCE("force");

    public final String rawValue;

    ApprovalPrompt(String rawValue) {
        this.rawValue = rawValue;
    }

    @Override
    public String toString() {
        return rawValue;
    }
}
