package com.pellaria.movil;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every screen of the manifest opens with the extras its callers pass, with no missing resource. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private void abre(Class<? extends Activity> pantalla, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), pantalla);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Activity a = Robolectric.buildActivity(pantalla, intent).setup().get();
        assertNotNull(a.getWindow().getDecorView());
        assertTrue(pantalla.getSimpleName(), a.getWindow().getDecorView().isShown());
    }

    @Test
    public void everyScreenOpens() {
        abre(LoginActivity.class);
        abre(list_Prestamos.class, "id_ruta", "1", "name_ruta", "Ruta", "id_user_ruta", "1");
        abre(InfoPrestamo.class, "nombre_cliente", "Ana", "id_prestamo", "1", "total_prestamo", "120000",
                "saldo_prestamo", "60000", "id_cliente", "1", "id_ruta", "1");
        abre(UpdateCliente.class, "id_cliente", "1");
        abre(CobrosHoy.class, "id_ruta", "1", "name_ruta", "Ruta");
        abre(ClientesAnt.class, "id_ruta", "1", "name_ruta", "Ruta");
        abre(NuevoPrestamo.class, "posicion", "0", "id_ruta", "1", "name_ruta", "Ruta");
        abre(NuevoPrestamoAnt.class, "id_ruta", "1", "name_ruta", "Ruta", "cliente_id", "4");
        abre(PagosdelDia.class, "id_ruta", "1", "name_ruta", "Ruta");
        abre(PrestamosHoy.class, "id_ruta", "1", "name_ruta", "Ruta");
        abre(DatosDia.class);
        abre(ActivityCaja.class);
        abre(activity_gasto.class);
    }
}
