/*
 * Turns a login-selection reply into a ShowLoginSelectionResponse and hands it to the superclass.
 * The constructor passes the mapper, along with the two string constants, up to c_2. The b method
 * reads the reply's parameter map. A missing or null ssi_userSelection yields FAILURE.
 * LoginSelected with an ssi_selectedId yields SUCCESSFUL with that id, and anything else yields
 * SUCCESSFUL with ManualSignIn. Every path ends in the private a, which stamps the request id from
 * the d_2 context.
 */
package com.amazon.device.simplesignin.a.a.d.a;

import com.amazon.d.a.j;
import com.amazon.device.simplesignin.a.a.c_2;
import com.amazon.device.simplesignin.a.a.d_2;
import com.amazon.device.simplesignin.model.RequestStatus;
import com.amazon.device.simplesignin.model.response.ShowLoginSelectionResponse;

import java.util.Map;

class b extends c_2 {
  private static final String b = "SSI_LoginSelectionResponse";
  private static final String c = "1.0";
  
  public b(a requestMapper) {
    super(requestMapper, b, c);
  }
  
  @Override
  public void a(RequestStatus reason) {
    // Signing key errors are reported to the caller as a plain failure.
    if ((RequestStatus.INVALID_LINK_SIGNING_KEY_ENCRYPTION.equals(reason)) || 
      (RequestStatus.INVALID_LINK_SIGNING_KEY.equals(reason))) {
      a(RequestStatus.FAILURE, null, null);
    } else {
      a(reason, null, null);
    }
  }

   @Override
   public boolean b(j response) throws Exception {
     Map<String, String> responseParams = response.b();
     // The key check and the null check below are separate because a map can hold the key with a
     // null value; both end in FAILURE and return false.
     if (!responseParams.containsKey("ssi_userSelection")) {
       a(RequestStatus.FAILURE);
       return false;
     }
 
     String userSelection = responseParams.get("ssi_userSelection");
     if (userSelection == null) {
       a(RequestStatus.FAILURE);
       return false;
     }
 
     String selectedId = responseParams.get("ssi_selectedId");
     ShowLoginSelectionResponse.UserSelection selection;
     if ((ShowLoginSelectionResponse.UserSelection.LoginSelected.name().equals(userSelection)) && (selectedId != null)) {
         selection = ShowLoginSelectionResponse.UserSelection.LoginSelected;
         a(RequestStatus.SUCCESSFUL, selectedId, selection);
         return true;
     } else {
         selection = ShowLoginSelectionResponse.UserSelection.ManualSignIn;
         a(RequestStatus.SUCCESSFUL, null, selection);
         return true;
     }
 
   }
  
  private void a(RequestStatus status, String linkId, ShowLoginSelectionResponse.UserSelection selection) {
    // j() is cast to d_2 here, so a request context of any other type throws ClassCastException.
    d_2 requestContext = (d_2)j();
    ShowLoginSelectionResponse response = new ShowLoginSelectionResponse();
    response.setRequestId(requestContext.e());
    response.setRequestStatus(status);
    response.setUserSelection(selection);
    response.setLinkId(linkId);
    
    super.a(response);
  }
}
