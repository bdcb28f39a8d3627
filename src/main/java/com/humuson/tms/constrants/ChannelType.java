/*
 * Each channel constant carries a fixed code string; KAKAO's code is "KA", not its constant name.
 */
package com.humuson.tms.constrants;

public enum ChannelType {
	SMS("SMS"), LMS("LMS"), KAKAO("KA");

	private final String code;

	ChannelType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
