package com.ibm.team.integration.sdk.toolkit.sso.datatype;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The groups an application admits. A user passes when the application named no groups, or
 * when the authorization server puts the user in at least one of them.
 */
public class Groups {

	private final Set<String> appGroups;

	public Groups(String... appGroups) {
		this.appGroups = new HashSet<String>(Arrays.asList(appGroups));
	}

	/**
	 * @param asGroups the user's groups from the authorization server, null counting as none
	 * @return true when the application named no groups or the sets share one
	 */
	public boolean validatedMatch(Set<String> asGroups) {
		if (appGroups.isEmpty()) {
			return true;
		}
		if (asGroups == null) {
			return false;
		}
		for (String group : asGroups) {
			if (appGroups.contains(group)) {
				return true;
			}
		}
		return false;
	}
}
