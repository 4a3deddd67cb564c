package com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces;

import java.security.Principal;

/**
 * A token kept in a session store: its value and the user it was issued to.
 */
public interface IAccessToken {

	String getAccessToken();

	Principal getUserPrincipal();
}
