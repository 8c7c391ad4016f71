/*
 * Checks the helper layer on its own: Utilidades number and date strings, the thousands watcher on
 * an EditText, and SessionManager values as NuevoPrestamo reads them when it is created.
 * Robolectric supplies the Android context that the views and preferences need.
 */
package com.pellaria.movil;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.pellaria.movil.helper.NumberTextWatcherForThousand;
import com.pellaria.movil.helper.SessionManager;
import com.pellaria.movil.helper.Utilidades;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    @Test
    public void formatNumberGroupsThousandsAndKeepsTwoDecimals() {
        // A zero fraction disappears under the "#" digits.
        assertEquals("100,000", Utilidades.formatNumber("100000.0"));
        assertEquals("10,000,000", Utilidades.formatNumber("1.0E7"));
        assertEquals("4,166.67", Utilidades.formatNumber("4166.6665"));
        // 950 has fewer than four integer digits, so no comma appears.
        assertEquals("950", Utilidades.formatNumber("950"));
    }

    @Test
    public void formatNumberIntDropsDecimals() {
        assertEquals("120,000", Utilidades.formatNumberInt("120000.0"));
        assertEquals("12,000,000", Utilidades.formatNumberInt("1.2E7"));
        // ActivityCaja's base segura: "150000" minus a typed "50,000"
        assertEquals("100,000", Utilidades.formatNumberInt(Float.toString(Float.parseFloat("150000") - Float.parseFloat("50000"))));
    }

    @Test
    public void datesAreTheDeviceDayAndTheNext() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        assertEquals(f.format(new Date()), Utilidades.diaActual());
        // Tomorrow is taken as now plus 86,400,000 ms, exactly 24 hours.
        assertEquals(f.format(new Date(System.currentTimeMillis() + 86400000L)), Utilidades.diaSiguiente());
        // The first ten characters of "yyyy-MM-dd HH:mm:ss" are the date part.
        assertEquals(Utilidades.diaActual(), Utilidades.dateTimeActual().substring(0, 10));
    }

    @Test
    public void thousandWatcherRegroupsWhatIsTyped() {
        EditText campo = new EditText(RuntimeEnvironment.getApplication());
        campo.addTextChangedListener(new NumberTextWatcherForThousand(campo));
        campo.setText("1500000");
        assertEquals("1,500,000", campo.getText().toString());
        // Appending a digit regroups the whole number: "1,500,000" plus "0" gives "15,000,000",
        // and deleting the leading "1" leaves "5,000,000".
        campo.append("0");
        assertEquals("15,000,000", campo.getText().toString());
        campo.getText().delete(0, 1);
        assertEquals("5,000,000", campo.getText().toString());
        // Only the integer part is grouped and the decimal part stays as typed. Empty text stays
        // empty.
        campo.setText("2500.5");
        assertEquals("2,500.5", campo.getText().toString());
        campo.setText("");
        assertEquals("", campo.getText().toString());
    }

    @Test
    public void valuesStoredForTheRouteAreTheOnesTheLoanFormReads() {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.setPrefInteres("15");
        session.setPrefMaxPrestamo("500000");
        session.setPrefIntActivo("1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NuevoPrestamo.class)
                .putExtra("posicion", "0").putExtra("id_ruta", "1").putExtra("name_ruta", "Ruta");
        NuevoPrestamo form = Robolectric.buildActivity(NuevoPrestamo.class, intent).setup().get();
        // Values stored before the form is created appear in its fields.
        assertEquals("15", form.g_t_interes);
        assertEquals("500000", form.g_t_max);
        assertEquals("1", form.g_int_activo);

        session.setPrefPosicion("7");
        assertEquals("7", SessionManager.getPosPrestamo());
        // After deletePreferences, the getters fall back to "" for the position and "0" for the
        // maximum.
        SessionManager.deletePreferences();
        assertEquals("", SessionManager.getPosPrestamo());
        assertEquals("0", SessionManager.getPrefMaxPrestamo());
    }
}
