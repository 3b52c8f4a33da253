package com.drasarix.appreserva;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.drasarix.appreserva.login.LoginActivity;

public class LanzamientoTest extends AppTestBase {

    @Test
    public void sinSesionPideVersionYLogin() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        SelectVersionActivity select = siguiente(splash, SelectVersionActivity.class);
        select.versionMovil(null);
        LoginActivity login = siguiente(select, LoginActivity.class);
        assertNotNull(login.findViewById(R.id.txtEmail));
    }

    @Test
    public void conSesionSincronizaYAbreLaLista() throws Exception {
        com.drasarix.appreserva.reservas.ListaActivity lista = abrir(cuenta(1), true, com.drasarix.appreserva.reservas.ListaActivity.class);
        assertNotNull(lista);
    }
}
