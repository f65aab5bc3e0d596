// Amazon Appstore sign-in SDK: sign-in stand-in; the answer to "show the login choice".
package com.amazon.device.simplesignin.model.response;

import com.amazon.device.simplesignin.model.RequestStatus;

/**
 * Which login the user picked (with its link id) or that they sign in by hand.
 */
public class ShowLoginSelectionResponse {

    public enum UserSelection {
        LoginSelected, ManualSignIn
    }

    public String requestId;
    public RequestStatus requestStatus;
    public UserSelection userSelection;
    public String linkId;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public UserSelection getUserSelection() {
        return userSelection;
    }

    public void setUserSelection(UserSelection userSelection) {
        this.userSelection = userSelection;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }
}
