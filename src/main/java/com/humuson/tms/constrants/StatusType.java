/*
 * Each send-status constant carries a code string that is identical to its own constant name.
 */
package com.humuson.tms.constrants;

public enum StatusType {
	SENDING("SENDING"), ERROR("ERROR"), PENDDING("PENDDING");

	private final String code;

	StatusType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
