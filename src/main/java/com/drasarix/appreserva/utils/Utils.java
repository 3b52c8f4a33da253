package com.drasarix.appreserva.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Patterns;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Métodos de conversión y comprobación usados en toda la aplicación. Las fechas se guardan en
 * SQLite y viajan en el JSON del servidor como "yyyy-MM-dd HH:mm:ss"; en pantalla se muestran
 * como "dd/MM/yyyy". Los importes usan siempre el punto como separador decimal.
 */
public class Utils {
	private static final String FORMATO_FECHA_HORA = "yyyy-MM-dd HH:mm:ss";
	private static final String FORMATO_FECHA = "dd/MM/yyyy";

	/**
	 * Rellena con ceros a la izquierda: padLeft(3, 2) devuelve "03".
	 */
	public static String padLeft(int valor, int longitud) {
		String s = String.valueOf(valor);
		while (s.length() < longitud) {
			s = "0" + s;
		}
		return s;
	}

	/**
	 * Devuelve 0 si el texto es nulo, vacío o no es un entero.
	 */
	public static int stringToInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Punto como separador decimal. Devuelve 0 si el texto es nulo, vacío o no es un número.
	 */
	public static double stringToDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Lee "yyyy-MM-dd HH:mm:ss" (base de datos y JSON). Devuelve null si el texto es nulo o no
	 * tiene ese formato.
	 */
	public static Date stringToDate(String s) {
		if (s == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(FORMATO_FECHA_HORA, Locale.US).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Fecha sin hora para mostrar, "dd/MM/yyyy". Una fecha nula da "".
	 */
	public static String dateToString(Date fecha) {
		if (fecha == null) {
			return "";
		}
		return new SimpleDateFormat(FORMATO_FECHA, Locale.US).format(fecha);
	}

	/**
	 * Fecha y hora que se envía al servidor, "yyyy-MM-dd HH:mm:ss". Una fecha nula da null.
	 */
	public static String dateToStringTime(Date fecha) {
		return getDateTime(fecha);
	}

	/**
	 * Fecha y hora para guardar en la base de datos, "yyyy-MM-dd HH:mm:ss". Una fecha nula da
	 * null, que se guarda como NULL.
	 */
	public static String getDateTime(Date fecha) {
		if (fecha == null) {
			return null;
		}
		return new SimpleDateFormat(FORMATO_FECHA_HORA, Locale.US).format(fecha);
	}

	/**
	 * Compara sólo el día (sin la hora): negativo si a es anterior a b, 0 si es el mismo día,
	 * positivo si es posterior.
	 */
	public static int compararSoloFecha(Date a, Date b) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		int diaA = ca.get(Calendar.YEAR) * 10000 + ca.get(Calendar.MONTH) * 100 + ca.get(Calendar.DAY_OF_MONTH);
		int diaB = cb.get(Calendar.YEAR) * 10000 + cb.get(Calendar.MONTH) * 100 + cb.get(Calendar.DAY_OF_MONTH);
		return diaA < diaB ? -1 : (diaA == diaB ? 0 : 1);
	}

	/**
	 * Importe sin ceros sobrantes y con punto decimal: 350 da "350" y 12.5 da "12.5", de modo que
	 * stringToDouble lo vuelve a leer.
	 */
	public static String doubleToString(double d) {
		return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(d);
	}

	/**
	 * Importe siempre con dos decimales: 350 da "350.00".
	 */
	public static String doubleToStringWithDecimals(double d) {
		return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(d);
	}

	/**
	 * JSONObject.getString devuelve "null" para un valor nulo; aquí se convierte en "".
	 */
	public static String JSONString(String s) {
		if (s == null || s.equals("null")) {
			return "";
		}
		return s;
	}

	/**
	 * Convierte dp en píxeles según la densidad de la pantalla.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
	}

	/**
	 * Un texto nulo o vacío no es un email válido.
	 */
	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Pantallas de tamaño xlarge (tabletas de unas 10 pulgadas).
	 */
	public static boolean isTablet10inchs(Activity activity) {
		return (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * MD5 en 32 dígitos hexadecimales en minúscula (así se guardan y envían las contraseñas).
	 */
	public static String md5(String s) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
