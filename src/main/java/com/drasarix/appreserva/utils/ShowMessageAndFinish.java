package com.drasarix.appreserva.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Esta clase muestra un mensaje y luego cierra la actividad que se le indique como parámetro.
 */
public class ShowMessageAndFinish {
    private AlertDialog ad;

    /**
     * time is in milliseconds. A positive value shows a dialog with no buttons that closes itself.
     * Zero or less waits for OK. A null result leaves the activity's result unset.
     */
    public void run(final Activity activity, String msg, final Intent result,
                    int time) {

        if (time > 0) {
            ad = new AlertDialog.Builder(activity).create();
            ad.setTitle("AppReserva");
            ad.setMessage(msg);
            // Not cancelable and has no buttons, so only the timer closes this dialog.
            ad.setCancelable(false);
            ad.show();

            // Se define el manejador para mostrar el msg durante un tiempo
            // determinado
            TimerTask finishTimerTask = new FinishTimerTask(activity, ad, result);
            // The task runs on the Timer's background thread, not on the UI thread.
            Timer timer = new Timer();
            // Una vez transcurrido el tiempo se cierra la actividad
            timer.schedule(finishTimerTask, time);
        }
        // Si el tiempo no es positivo se espera hasta que se cierre el dialogo
        else {
            ad = new AlertDialog.Builder(activity)
                    .setTitle("AppReserva")
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {

                                    // The field ad is read at click time. show() has already
                                    // returned and assigned it before any click can happen.
                                    TimerTask finishTimerTask = new FinishTimerTask(activity,
                                            ad, result);
                                    Timer timer = new Timer();
                                    timer.schedule(finishTimerTask, 0);
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert).show();

            // Back-key cancelling is disabled above, so this runs only if code calls cancel() on
            // the dialog.
            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    TimerTask finishTimerTask = new FinishTimerTask(activity,
                            ad, result);
                    Timer timer = new Timer();
                    timer.schedule(finishTimerTask, 0);

                }
            });
        }
    }

    /**
     * Esta clase interna cuando una instancia es ejecutada establece un código de resultado que se
     * habrá podido definir y luego cierra la actividad que se especifica en su construcción.
     */
    private class FinishTimerTask extends TimerTask {
        Activity activity;
        AlertDialog ad;
        Intent result;

        public FinishTimerTask(Activity activity, AlertDialog ad, Intent result) {
            super();
            this.activity = activity;
            this.ad = ad;
            this.result = result;
        }

        /**
         * RESULT_OK is set only when an Intent was given. The dialog is dismissed before the
         * activity finishes.
         */
        @Override
        public void run() {
            // Establece el resultado de la actividad si se ha especificado
            if (result != null) {
                activity.setResult(Activity.RESULT_OK, result);
            }
            // Cerrar el dialogo que muestra mensaje
            ad.dismiss();
            activity.finish();
        }

    }
}
