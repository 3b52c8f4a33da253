/*
 * Calendar helpers: month length, whole-day distance between two dates, and shifting times by the
 * hour gap between the device time zone and Europe/Madrid, and back.
 */
package com.drasarix.appreserva.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeUtils {
	public static int diasDelMes(int mes, int ano) {
		// Calendar months are zero-based, so mes runs 1 to 12; e.g. mes 2 in a leap year gives 29.
		return new GregorianCalendar(ano, mes - 1, 1)
				.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Both arguments are mutated by the truncation to midnight. The result is negative when primer
	 * is later, e.g. primer on the 5th and segundo on the 3rd gives -2. Stepping one calendar day
	 * at a time keeps daylight-saving days from skewing the count, at a cost linear in the gap.
	 */
	public static int diasEntre(Calendar primer, Calendar segundo) {
		// Ajustamos a medianoche 00:00:00
		primer.set(Calendar.HOUR_OF_DAY, 0);
		primer.set(Calendar.MINUTE, 0);
		primer.set(Calendar.SECOND, 0);
		primer.set(Calendar.MILLISECOND, 0);
		segundo.set(Calendar.HOUR_OF_DAY, 0);
		segundo.set(Calendar.MINUTE, 0);
		segundo.set(Calendar.SECOND, 0);
		segundo.set(Calendar.MILLISECOND, 0);
		
		int dif;
		if (primer.after(segundo)) {
			dif = 0;
			Calendar aux = (Calendar) segundo.clone();
			while (aux.before(primer)) {
				aux.add(Calendar.DAY_OF_MONTH, 1);
				dif--;
			}
			return dif;
		}
		else {
			dif = 0;
			Calendar aux = (Calendar) primer.clone();
			while (aux.before(segundo)) {
				aux.add(Calendar.DAY_OF_MONTH, 1);
				dif++;
			}
			
			return dif;
		}
	}
	
	public static int diasEntre(Date primer, Date segundo) {
		Calendar primerCal = new GregorianCalendar();
		primerCal.setTime(primer);
		Calendar segundoCal = new GregorianCalendar();
		segundoCal.setTime(segundo);
		
		return diasEntre(primerCal, segundoCal);
	}

	/**
	 * Devuelve la fecha actual ajustada a la hora de Europe/Madrid
	 */
	public static Date getDateSinc() {
		Calendar c = Calendar.getInstance();

		long milliSeconds = System.currentTimeMillis();

		TimeZone aux = TimeZone.getDefault();
		// Offsets are in milliseconds for the current instant, so daylight saving counts; the
		// division below truncates, e.g. a 5.5-hour gap shifts by 5 hours.
		int edt = aux.getOffset(milliSeconds);
		TimeZone aux1 = TimeZone.getTimeZone("Europe/Madrid");
		int es = aux1.getOffset(milliSeconds);

		// get current hour difference
		int h = (es - edt) / (1000 * 60 * 60);
		// add hours
		c.add(Calendar.HOUR, h);
		return c.getTime();
	}

	/**
	 * Convierte la fecha de sincronizacion en la fecha actual del sistema
	 * 
	 * @param date (fecha de sincronizacion)
	 * @return (fecha actual)
	 */
	public static Date getDateSincInv(Date date) {
		// Undoes getDateSinc by subtracting the same hour gap, computed for the current instant
		// rather than for date.
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		long milliSeconds = System.currentTimeMillis();

		TimeZone aux = TimeZone.getDefault();
		int edt = aux.getOffset(milliSeconds);
		TimeZone aux1 = TimeZone.getTimeZone("Europe/Madrid");
		int es = aux1.getOffset(milliSeconds);

		// get current hour difference
		int h = (es - edt) / (1000 * 60 * 60) * -1;
		// add hours
		c.add(Calendar.HOUR, h);
		return c.getTime();
	}
}
