package pluto.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 날짜 문자열. SerialDate 는 yyyyMMddHHmmss, SerialDateMilli 는 yyyyMMddHHmmssSSS, DayDate 는 yyyyMMdd.
 */
public class Cal {
	private static String format(String pattern, Calendar cal) {
		return new SimpleDateFormat(pattern).format(cal.getTime());
	}

	public static String getSerialDate() {
		return format("yyyyMMddHHmmss", Calendar.getInstance());
	}

	public static String getSerialDateMilli() {
		return format("yyyyMMddHHmmssSSS", Calendar.getInstance());
	}

	public static String getDayDate() {
		return format("yyyyMMdd", Calendar.getInstance());
	}

	/** 오늘로부터 days 일 뒤의 yyyyMMdd. */
	public static String getAddDayDate(int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, days);
		return format("yyyyMMdd", cal);
	}
}
