/*
 * Mutable process-wide defaults. Apart from the thread group, the public static fields can be
 * reassigned at run time.
 */
package pluto.lang;

/**
 * 시스템 전역 상수.
 */
public class eMsLocale {
	public static final ThreadGroup EMS_ROOT_THREAD_GROUP = new ThreadGroup("eMsRootThreadGroup");
	public static int LINK_LENGTH_LIMIT = 2000;
	public static String CHAR_SET = "UTF-8";
	public static String FILE_SYSTEM_IN_CHAR_SET = "UTF-8";
}
