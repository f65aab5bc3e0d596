package com.teldarix.stravazpot.common.api.exception;

/**
 * A request failed: no answer, or an error status other than 401.
 */
public class StravaAPIException extends RuntimeException {

    public StravaAPIException(String message) {
        super(message);
    }

    public StravaAPIException(String message, Throwable cause) {
        super(message, cause);
    }
}
