package com.drasarix.appreserva.utils;

/**
 * Métodos para trabajar con textos.
 */
public class StringUtils {
	/**
	 * Un texto nulo o de longitud 0 está vacío.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
