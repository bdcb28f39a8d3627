package com.humuson.tms.common.util;

public class StringUtils {
	/** null 이거나 공백뿐이면 true. */
	public static boolean isNull(String value) {
		return value == null || value.trim().length() == 0;
	}

	/** null 이면 빈 문자열. */
	public static String validString(String value) {
		return value == null ? "" : value;
	}
}
