package com.ibm.team.integration.sdk.toolkit.sso.datatype.extended;

/**
 * A header's name and value. Two headers are equal when their names are, ignoring case, so
 * replacing a header replaces the one of that name.
 */
public class BaseHeader {

	private final String name;
	private final String value;

	public BaseHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BaseHeader && name.equalsIgnoreCase(((BaseHeader) other).name);
	}

	@Override
	public int hashCode() {
		return name.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return name + ": " + value; //$NON-NLS-1$
	}
}
