/*
 * Robolectric tests of registering loans, for new clients and for earlier clients picked from
 * their list. Each test fills the form views and presses register to get a preview dialog. It then
 * confirms from the dialog's own button and waits for the form to finish. The outcome is read from
 * the route list the form opens, or straight from the server with pedir. Refusals are checked
 * through the toast or dialog they leave behind.
 */
package com.pellaria.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellaria.movil.app.AppConfig;
import com.pellaria.movil.helper.Utilidades;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** New loans for new clients (NuevoPrestamo) and earlier clients (ClientesAnt, NuevoPrestamoAnt). */
@RunWith(RobolectricTestRunner.class)
public class PrestamoTest extends ConServidor {

    private static void escribir(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void tipo(Activity a, int posicion) {
        ((Spinner) a.findViewById(R.id.p_tipoprestamo)).setSelection(posicion);
        // Idling the main looper lets any selection callback queued by setSelection run before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new client's form, filled but for the amount and the installments. */
    private static NuevoPrestamo formulario(String posicion, String identificacion) {
        // The position travels as an intent extra. The amount and the cuotas are left for each
        // test to fill.
        return llenar(abrir(NuevoPrestamo.class, "id_ruta", "1", "name_ruta", "Ruta Centro", "posicion", posicion), identificacion);
    }

    private static NuevoPrestamo llenar(NuevoPrestamo np, String identificacion) {
        escribir(np, R.id.p_nombre_cliente, "Diego Paz");
        escribir(np, R.id.p_clienteId, identificacion);
        escribir(np, R.id.p_telefono, "3005550000");
        escribir(np, R.id.p_direccion, "Calle 1 # 2-3");
        return np;
    }

    private static String nombres(JSONArray ruta) throws Exception {
        StringBuilder s = new StringBuilder();
        // Names are joined with a trailing ';' so the whole route order compares as one string.
        for (int i = 0; i < ruta.length(); i++) s.append(ruta.getJSONObject(i).getString("nombre")).append(';');
        return s.toString();
    }

    @Test
    public void aNewLoanIsPreviewedStoredAtItsPositionAndShownOnTheRoute() throws Exception {
        list_Prestamos lista = abrirRuta();
        shadowOf(lista).clickMenuItem(R.id.newRg);
        // The menu's new-client entry asks for position "0".
        assertEquals("0", shadowOf(lista).getNextStartedActivity().getStringExtra("posicion"));
        // The context entry on row 1 asks for position "2". The form then shows 3, and the saved
        // route lists Diego Paz at 3 and moves Carla Ruiz to 4.
        lista.onContextItemSelected(itemContextual(R.id.newPrestamo, lista.listClientes, 1));
        Intent intent = shadowOf(lista).getNextStartedActivity();
        assertEquals("2", intent.getStringExtra("posicion"));

        NuevoPrestamo np = abrir(NuevoPrestamo.class, intent);
        assertEquals("3", ((EditText) np.findViewById(R.id.p_posicion)).getText().toString());
        llenar(np, "2001");
        escribir(np, R.id.p_valorprestamo, "100000");
        escribir(np, R.id.p_numcuotas, "24");
        np.findViewById(R.id.btnRegisterPrestamo).performClick();

        Dialog vista = ShadowDialog.getLatestDialog();
        View d = vista.getWindow().getDecorView();
        assertEquals("100,000", texto(d, R.id.p_valorprestado));
        // 100,000 at 20% gives 120,000, and 120,000 over 24 cuotas is 5,000 each. Collection
        // starts the next day.
        assertEquals("120,000", texto(d, R.id.p_valortotal));
        assertEquals("5,000", texto(d, R.id.p_valorcuota));
        assertEquals("24", texto(d, R.id.v_num_cuota));
        assertEquals(Utilidades.diaSiguiente(), texto(d, R.id.v_fecha_inicio));
        vista.findViewById(R.id.btnRegisterPrestamo).performClick();
        esperar(np::isFinishing);

        // After saving, the form opens the route list. Built from that intent, the list holds 4
        // clients.
        list_Prestamos nueva = abrir(list_Prestamos.class, shadowOf(np).getNextStartedActivity());
        esperar(() -> nueva.listClientes.getAdapter() != null);
        assertEquals(4, nueva.arraylist.size());
        assertEquals("Diego Paz", nueva.arraylist.get(2).nombre);
        assertEquals("3", nueva.arraylist.get(2).posicion);
        assertEquals("Carla Ruiz", nueva.arraylist.get(3).nombre);
        assertEquals("4", nueva.arraylist.get(3).posicion);
    }

    @Test
    public void aNewLoanIsRefusedOverTheMaximumWithEmptyFieldsWithNoDayOrForAnExistingClient() throws Exception {
        sesion("0");
        NuevoPrestamo np = formulario("0", "1001");
        View registrar = np.findViewById(R.id.btnRegisterPrestamo);
        // One peso over the 1,000,000 maximum written by sesion brings up the refusal dialog.
        escribir(np, R.id.p_valorprestamo, "1000001");
        registrar.performClick();
        assertTrue(textoDelDialogo().contains("El total a prestar excede el maximo permitido."));

        escribir(np, R.id.p_valorprestamo, "100000");
        registrar.performClick();
        assertEquals("Ingrese todos los campos", ShadowToast.getTextOfLatestToast());
        // Reset so the next assert sees a toast raised by the zero-cuotas click, not the one left
        // by the previous click.
        ShadowToast.reset();
        escribir(np, R.id.p_numcuotas, "0");
        registrar.performClick();
        assertEquals("Ingrese todos los campos", ShadowToast.getTextOfLatestToast());

        // Spinner position 3 is the custom type, stored as Personalizado in
        // aCustomLoanTakesThePickedRateTheDaysCheckedAndThePickerDate. With no day checked it is
        // refused and no preview appears.
        tipo(np, 3);
        escribir(np, R.id.p_numcuotas, "20");
        registrar.performClick();
        assertEquals("Seleccione un dia para su prestamo personalizado!", ShadowToast.getTextOfLatestToast());
        assertFalse(textoDelDialogo().contains("Validar"));

        tipo(np, 0);
        escribir(np, R.id.p_numcuotas, "20");
        registrar.performClick();
        // Confirms the preview for identification 1001, which the server answers with Cliente
        // Existente. The form stays open and loan 1 still returns a single record.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRegisterPrestamo).performClick();
        esperar(() -> textoDelDialogo().contains("Cliente Existente"));
        assertFalse(np.isFinishing());
        assertEquals(1, pedir("GET", AppConfig.URL_INFO_PRESTAMO + "1", null).getJSONArray("datos").length());
    }

    @Test
    public void theInstallmentsAreCappedByLoanTypeInBothForms() throws Exception {
        sesion("0");
        // The largest cuotas allowed for each spinner position, in order.
        int[] topes = {30, 30, 30, 30, 4, 4, 2, 1};
        NuevoPrestamoAnt anterior = abrir(NuevoPrestamoAnt.class, "id_ruta", "1", "name_ruta", "Ruta Centro", "cliente_id", "4");
        // Waits until the earlier client's last loan has filled in 4 cuotas, so that load has
        // landed before the loop types its own values.
        esperar(() -> ((EditText) anterior.findViewById(R.id.p_numcuotas)).getText().toString().equals("4"));
        for (Activity f : new Activity[]{formulario("0", "2001"), anterior}) {
            EditText cuotas = f.findViewById(R.id.p_numcuotas);
            for (int i = 0; i < topes.length; i++) {
                tipo(f, i);
                // One over the cap is cleared to empty text, while the cap itself stays.
                cuotas.setText(String.valueOf(topes[i] + 1));
                assertEquals("", cuotas.getText().toString());
                cuotas.setText(String.valueOf(topes[i]));
                assertEquals(String.valueOf(topes[i]), cuotas.getText().toString());
            }
        }
    }

    @Test
    public void aCustomLoanTakesThePickedRateTheDaysCheckedAndThePickerDate() throws Exception {
        // Interest switch "1" makes the rate spinner visible. Item 1 of it yields the 15% behind
        // the 115,000 total.
        sesion("1");
        NuevoPrestamo np = formulario("0", "2002");
        assertEquals(View.VISIBLE, np.findViewById(R.id.p_valorinteres_select).getVisibility());
        ((Spinner) np.findViewById(R.id.p_valorinteres_select)).setSelection(1);
        tipo(np, 3);
        escribir(np, R.id.p_valorprestamo, "100000");
        escribir(np, R.id.p_numcuotas, "7");
        np.findViewById(R.id.checkbox_lunes).performClick();
        np.findViewById(R.id.checkbox_martes).performClick();
        // Tuesday is clicked twice, which toggles it back off, so only Monday and Thursday are
        // stored: "1,0,0,1,0,0,0".
        np.findViewById(R.id.checkbox_martes).performClick();
        np.findViewById(R.id.checkbox_jueves).performClick();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 3);
        ((DatePicker) np.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The preview shows year, month and day without leading zeros, built here by hand with a
        // 1-based month. The stored inicio_cobro uses the zero-padded %tF form.
        String inicio = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
        np.findViewById(R.id.btnRegisterPrestamo).performClick();

        Dialog vista = ShadowDialog.getLatestDialog();
        View d = vista.getWindow().getDecorView();
        assertEquals("115,000", texto(d, R.id.p_valortotal));
        // 115,000 / 7 = 16,428.571…, shown rounded to two decimals as 16,428.57.
        assertEquals("16,428.57", texto(d, R.id.p_valorcuota));
        assertEquals(inicio, texto(d, R.id.v_fecha_inicio));
        vista.findViewById(R.id.btnRegisterPrestamo).performClick();
        esperar(np::isFinishing);

        // The new loan is read back by id 5.
        JSONObject guardado = pedir("GET", AppConfig.URL_INFO_PRESTAMO + "5", null).getJSONArray("datos").getJSONObject(0);
        assertEquals("1,0,0,1,0,0,0", guardado.getString("dias_prestamo"));
        assertEquals("Personalizado", guardado.getString("tipo_prestamo"));
        assertEquals("115000", guardado.getString("valor_total"));
        assertEquals(String.format("%tF", c), guardado.getString("inicio_cobro"));
    }

    @Test
    public void earlierClientsAreThoseWithNoLoanEnCursoFilteredByName() throws Exception {
        // A 20,000 payment on loan 3 is posted before the list opens. The list then holds Carla
        // Ruiz and Luis Gomez, in that order.
        pago("3", "20000", Utilidades.dateTimeActual());
        list_Prestamos lista = abrirRuta();
        shadowOf(lista).clickMenuItem(R.id.loadAllCl);
        ClientesAnt anteriores = abrir(ClientesAnt.class, shadowOf(lista).getNextStartedActivity());
        esperar(() -> anteriores.listClientesAnt.getAdapter() != null);
        assertEquals(2, anteriores.listClientesAnt.getAdapter().getCount());
        assertEquals("Carla Ruiz", texto(fila(anteriores.listClientesAnt, 0), R.id.nombreCliente));
        assertEquals("Luis Gomez", texto(fila(anteriores.listClientesAnt, 1), R.id.nombreCliente));

        // Lowercase "gom" still matches Luis Gomez.
        anteriores.editsearch.setText("gom");
        assertEquals(1, anteriores.listClientesAnt.getAdapter().getCount());
        assertEquals("Luis Gomez", texto(fila(anteriores.listClientesAnt, 0), R.id.nombreCliente));
    }

    @Test
    public void anEarlierClientsNewLoanIsFilledFromTheLastLoanAndStored() throws Exception {
        list_Prestamos lista = abrirRuta();
        shadowOf(lista).clickMenuItem(R.id.loadAllCl);
        ClientesAnt anteriores = abrir(ClientesAnt.class, shadowOf(lista).getNextStartedActivity());
        esperar(() -> anteriores.listClientesAnt.getAdapter() != null);
        anteriores.onContextItemSelected(itemContextual(R.id.newPrestamoAnt, anteriores.listClientesAnt, 0));
        Intent intent = shadowOf(anteriores).getNextStartedActivity();
        // Row 0's context entry passes its client id, 4, to the form.
        assertEquals("4", intent.getStringExtra("cliente_id"));

        NuevoPrestamoAnt np = abrir(NuevoPrestamoAnt.class, intent);
        EditText valor = np.findViewById(R.id.p_valorprestamo);
        // The last loan's 200,000 arrives asynchronously. The extra idle then lets the type
        // spinner settle on Semanal.
        esperar(() -> valor.getText().toString().equals("200,000"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Semanal", ((Spinner) np.findViewById(R.id.p_tipoprestamo)).getSelectedItem());
        assertEquals("4", ((EditText) np.findViewById(R.id.p_numcuotas)).getText().toString());
        escribir(np, R.id.p_posicion, "2");
        // Zero cuotas is refused with a toast before any preview dialog appears.
        escribir(np, R.id.p_numcuotas, "0");
        np.findViewById(R.id.btnRegisterPrestamoAnt).performClick();
        assertEquals("Ingrese todos los campos", ShadowToast.getTextOfLatestToast());
        escribir(np, R.id.p_numcuotas, "4");
        np.findViewById(R.id.btnRegisterPrestamoAnt).performClick();
        Dialog vista = ShadowDialog.getLatestDialog();
        // 200,000 at 20% gives 240,000, which over 4 cuotas is 60,000 each.
        assertEquals("240,000", texto(vista.getWindow().getDecorView(), R.id.p_valortotal));
        assertEquals("60,000", texto(vista.getWindow().getDecorView(), R.id.p_valorcuota));
        vista.findViewById(R.id.btnRegisterPrestamo).performClick();
        esperar(np::isFinishing);
        assertEquals(list_Prestamos.class.getName(), shadowOf(np).getNextStartedActivity().getComponent().getClassName());

        JSONArray ruta = pedir("GET", AppConfig.URL_CLIENTES_RUTA + "1", null).getJSONArray("datos");
        // The route is read back from the server in the order expected after the insertion at
        // position 2.
        assertEquals("Ana Torres;Luis Gomez;Bruno Diaz;Carla Ruiz;", nombres(ruta));
    }

    @Test
    public void anEarlierClientWithALoanEnCursoIsRefusedAndNothingIsSent() throws Exception {
        sesion("0");
        NuevoPrestamoAnt np = abrir(NuevoPrestamoAnt.class, "id_ruta", "1", "name_ruta", "Ruta Centro", "cliente_id", "1");
        // Opening the form for client 1 shows the active-loan dialog once its data loads.
        esperar(() -> textoDelDialogo().contains("El cliente tiene un prestamo Activo."));
        ShadowDialog.getLatestDialog().dismiss();
        escribir(np, R.id.p_numcuotas, "30");
        escribir(np, R.id.p_posicion, "1");
        np.findViewById(R.id.btnRegisterPrestamoAnt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRegisterPrestamo).performClick();
        // Confirming the preview brings up the same message again.
        assertTrue(textoDelDialogo().contains("El cliente tiene un prestamo Activo."));
    }
}
