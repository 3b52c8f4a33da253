package com.drasarix.appreserva.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/***
 * Esta clase contiene métodos para trabajar con las fuentes de los elementos de la UI.
 */
public class FontUtils {
    /**
     * Establece la fuente "verdana" en una vista.
     *
     * @param context Contexto de la aplicación.
     * @param txtView Vista a la que se le quiere cambiar la fuente.
     */
    public static void setFont(Context context, TextView txtView) {
        // Typeface.NORMAL applies the font with no extra style.
        setFont(context, txtView, Typeface.NORMAL);
    }

    /**
     * Reads fonts/verdana.ttf from the assets on every call. Nothing is cached.
     */
    public static Typeface getTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/verdana.ttf");
    }


    /**
     * Establece la fuente "verdana" en una vista con el estilo especificado.
     *
     * @param context Contexto de la aplicación
     * @param txtView Vista a la que se quiere cambiar la fuente
     * @param format  Estilo en el que se quiere establecer la nueva fuente
     */
    public static void setFont(Context context, TextView txtView, int format) {
        // format is a Typeface style constant, such as Typeface.BOLD.
        Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/verdana.ttf");
        txtView.setTypeface(type, format);
    }
}
