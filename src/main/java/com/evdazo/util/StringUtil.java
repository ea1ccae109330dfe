package com.evdazo.util;

/**
 * String helpers.
 */
public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Null-safe inequality.
	 */
	public static boolean notSame(String a, String b) {
		return a == null ? b != null : !a.equals(b);
	}
}
