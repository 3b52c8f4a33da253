/*
 * Stand-in written here for the RateMeMaybe rating-prompt library (MIT), which no Maven registry
 * serves. It has only what SplashScreenActivity calls: it counts launches and days since the first
 * launch in SharedPreferences and, once the minimums are met, shows an AlertDialog with three
 * buttons. "Later" (neutral, or cancelling the dialog) starts a new count with the next-prompt
 * minimums; rate (positive) and "no thanks" (negative) stop the prompt for good. Opening the store
 * is left to the listener. run() answers whether the prompt was shown.
 */
package com.drasarix.appreserva.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

public class RateMeMaybe {

	public interface OnRMMUserChoiceListener {
		void handlePositive();
		void handleNeutral();
		void handleNegative();
	}

	private static final String PREFS = "rmm_prefs";
	private static final String LANZAMIENTOS = "lanzamientos";
	private static final String PRIMER_LANZAMIENTO = "primerLanzamiento";
	private static final String POSPUESTO = "pospuesto";
	private static final String NO_MOSTRAR = "noMostrar";
	private static final long DIA = 24L * 60 * 60 * 1000;

	private final FragmentActivity activity;
	private int minLanzamientosInicial, minDiasInicial, minLanzamientosSiguiente, minDiasSiguiente;
	private boolean runWithoutPlayStore = false;
	private OnRMMUserChoiceListener listener;
	private String titulo, mensaje, positivo, negativo, neutral;

	public RateMeMaybe(FragmentActivity activity) {
		this.activity = activity;
	}

	public void setPromptMinimums(int minLaunchesUntilInitialPrompt, int minDaysUntilInitialPrompt,
			int minLaunchesUntilNextPrompt, int minDaysUntilNextPrompt) {
		minLanzamientosInicial = minLaunchesUntilInitialPrompt;
		minDiasInicial = minDaysUntilInitialPrompt;
		minLanzamientosSiguiente = minLaunchesUntilNextPrompt;
		minDiasSiguiente = minDaysUntilNextPrompt;
	}

	/** false: prompt only when an app handles market:// links. */
	public void setRunWithoutPlayStore(boolean runWithoutPlayStore) { this.runWithoutPlayStore = runWithoutPlayStore; }
	public void setAdditionalListener(OnRMMUserChoiceListener listener) { this.listener = listener; }
	public void setDialogTitle(String titulo) { this.titulo = titulo; }
	public void setDialogMessage(String mensaje) { this.mensaje = mensaje; }
	public void setPositiveBtn(String positivo) { this.positivo = positivo; }
	public void setNegativeBtn(String negativo) { this.negativo = negativo; }
	public void setNeutralBtn(String neutral) { this.neutral = neutral; }

	/**
	 * Counts this launch and shows the prompt when the minimums are met. Returns true when the
	 * prompt was shown; the listener is then called with the user's choice.
	 */
	public boolean run() {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(NO_MOSTRAR, false)) {
			return false;
		}
		if (!runWithoutPlayStore && activity.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + activity.getPackageName())), 0).isEmpty()) {
			return false;
		}
		long ahora = System.currentTimeMillis();
		int lanzamientos = prefs.getInt(LANZAMIENTOS, 0) + 1;
		long primero = prefs.getLong(PRIMER_LANZAMIENTO, ahora);
		prefs.edit().putInt(LANZAMIENTOS, lanzamientos).putLong(PRIMER_LANZAMIENTO, primero).commit();

		boolean pospuesto = prefs.getBoolean(POSPUESTO, false);
		int minLanzamientos = pospuesto ? minLanzamientosSiguiente : minLanzamientosInicial;
		int minDias = pospuesto ? minDiasSiguiente : minDiasInicial;
		if (lanzamientos < minLanzamientos || ahora - primero < minDias * DIA) {
			return false;
		}

		new AlertDialog.Builder(activity)
			.setTitle(titulo)
			.setMessage(mensaje)
			.setPositiveButton(positivo, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(NO_MOSTRAR, true).commit();
					if (listener != null) listener.handlePositive();
				}
			})
			.setNegativeButton(negativo, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(NO_MOSTRAR, true).commit();
					if (listener != null) listener.handleNegative();
				}
			})
			.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Later: count again from now, against the next-prompt minimums.
					prefs.edit().putInt(LANZAMIENTOS, 0).putLong(PRIMER_LANZAMIENTO, System.currentTimeMillis())
						.putBoolean(POSPUESTO, true).commit();
					if (listener != null) listener.handleNeutral();
				}
			})
			.show();
		return true;
	}
}
