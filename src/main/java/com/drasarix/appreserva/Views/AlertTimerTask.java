package com.drasarix.appreserva.Views;

import android.app.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Closes the given dialog when the timer fires, then cancels the timer when one is given, as its
 * one task has run. run() executes on the Timer's thread, not the UI thread.
 */
public class AlertTimerTask extends TimerTask {
    AlertDialog ad;
    Timer timer;
    public AlertTimerTask(AlertDialog ad) {
        this(ad, null);
    }
    public AlertTimerTask(AlertDialog ad, Timer timer) {
        this.ad = ad;
        this.timer = timer;
    }
    @Override
    public void run() {
        ad.dismiss();
        if (timer != null)
            timer.cancel();
    }
}
