package com.drasarix.appreserva.Views;

import android.app.AlertDialog;

import java.util.TimerTask;

/**
 * Closes the given dialog when the timer fires. run() executes on the Timer's thread, not the UI
 * thread.
 */
public class AlertTimerTask extends TimerTask {
    AlertDialog ad;
    public AlertTimerTask(AlertDialog ad) {
        this.ad = ad;
    }
    @Override
    public void run() {
        ad.dismiss();
    }
}
