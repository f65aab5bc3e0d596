// Amazon Appstore sign-in SDK: sign-in stand-in; how a sign-in request ended.
package com.amazon.device.simplesignin.model;

public enum RequestStatus {
    SUCCESSFUL,
    FAILURE,
    NOT_SUPPORTED,
    INVALID_LINK_SIGNING_KEY,
    INVALID_LINK_SIGNING_KEY_ENCRYPTION
}
