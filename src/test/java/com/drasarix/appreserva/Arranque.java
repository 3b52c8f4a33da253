/*
 * Starts the app as the launcher does: it reads the manifest's launch Intent, loads that activity
 * class by name and builds it. It then prints the visible texts of that first screen and of
 * SelectVersionActivity, which the first screen must start next. The texts are collected
 * depth-first over the view tree, and a hidden view is skipped together with all its children.
 */
package com.drasarix.appreserva;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: opens the app from its launcher entry in the manifest, under
 * Robolectric, against the back-end stand-in, and prints each screen that it reaches.
 */
public class Arranque extends AppTestBase {

    @Test
    public void arrancar() throws Exception {
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Loading the class from its name makes the run follow whichever activity the manifest
        // declares as launcher.
        Activity pantalla = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(lanzador.getComponent().getClassName()).asSubclass(Activity.class), lanzador).setup().get();
        System.out.println("Back-end stand-in at " + backend.url);
        mostrar(pantalla);
        esperar(() -> shadowOf(pantalla).peekNextStartedActivity() != null);
        mostrar(siguiente(pantalla, SelectVersionActivity.class));
    }

    private static void mostrar(Activity pantalla) {
        StringBuilder textos = new StringBuilder();
        textos(pantalla.getWindow().getDecorView(), textos);
        System.out.println("Screen " + pantalla.getClass().getSimpleName() + ":" + textos);
    }

    private static void textos(View v, StringBuilder textos) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; buttons are TextViews too, so their labels are printed.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            textos.append(" [").append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                textos(((ViewGroup) v).getChildAt(i), textos);
            }
        }
    }
}
