package com.drasarix.appreserva.utils;

/**
 * Text helpers.
 */
public class StringUtils {
	/**
	 * A null or zero-length text is empty.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
