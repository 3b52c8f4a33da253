package com.drasarix.appreserva.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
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
 * Conversions and checks used across the app. Dates are stored in SQLite and travel in the
 * server's JSON as "yyyy-MM-dd HH:mm:ss"; on screen they show as "dd/MM/yyyy". Amounts always use
 * the dot as decimal separator.
 */
public class Utils {
	private static final String FORMATO_FECHA_HORA = "yyyy-MM-dd HH:mm:ss";
	private static final String FORMATO_FECHA = "dd/MM/yyyy";

	/**
	 * Pads with zeros on the left: padLeft(3, 2) gives "03".
	 */
	public static String padLeft(int valor, int longitud) {
		String s = String.valueOf(valor);
		while (s.length() < longitud) {
			s = "0" + s;
		}
		return s;
	}

	/**
	 * Gives 0 when the text is null, empty or not an integer.
	 */
	public static int stringToInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Dot as decimal separator. Gives 0 when the text is null, empty or not a number.
	 */
	public static double stringToDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Reads "yyyy-MM-dd HH:mm:ss" (database and JSON). Gives null when the text is null or not in
	 * that format.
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
	 * Date without time for display, "dd/MM/yyyy". A null date gives "".
	 */
	public static String dateToString(Date fecha) {
		if (fecha == null) {
			return "";
		}
		return new SimpleDateFormat(FORMATO_FECHA, Locale.US).format(fecha);
	}

	/**
	 * Date and time sent to the server, "yyyy-MM-dd HH:mm:ss". A null date gives null.
	 */
	public static String dateToStringTime(Date fecha) {
		return getDateTime(fecha);
	}

	/**
	 * Date and time stored in the database, "yyyy-MM-dd HH:mm:ss". A null date gives null, stored
	 * as NULL.
	 */
	public static String getDateTime(Date fecha) {
		if (fecha == null) {
			return null;
		}
		return new SimpleDateFormat(FORMATO_FECHA_HORA, Locale.US).format(fecha);
	}

	/**
	 * Compares the day only (not the time): negative when a is before b, 0 on the same day,
	 * positive when after.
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
	 * Amount without trailing zeros and with a decimal dot: 350 gives "350" and 12.5 gives "12.5",
	 * so that stringToDouble reads it back.
	 */
	public static String doubleToString(double d) {
		return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(d);
	}

	/**
	 * Amount always with two decimals: 350 gives "350.00".
	 */
	public static String doubleToStringWithDecimals(double d) {
		return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(d);
	}

	/**
	 * JSONObject.getString gives "null" for a null value; here it becomes "".
	 */
	public static String JSONString(String s) {
		if (s == null || s.equals("null")) {
			return "";
		}
		return s;
	}

	/**
	 * Converts dp to pixels for the screen density.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
	}

	/**
	 * A null or empty text is not a valid email.
	 */
	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Screens of size xlarge (tablets of about 10 inches).
	 */
	public static boolean isTablet10inchs(Activity activity) {
		return (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * MD5 as 32 lowercase hex digits (how passwords are stored and sent).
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
