package com.teldarix.stravazpot.common.api.exception;

/**
 * The server refused the token (HTTP 401): it is missing, expired or revoked.
 */
public class StravaUnauthorizedException extends StravaAPIException {

    public StravaUnauthorizedException(String message) {
        super(message);
    }
}
