/*
 * Each send-type constant carries a code string that is identical to its own constant name.
 */
package com.humuson.tms.constrants;

public enum CommonType {
	AUTO("AUTO"), MASS("MASS"), CAMP("CAMP"), TEST("TEST");

	private final String code;

	CommonType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
