/*
 * Drives the collector app through its main screens under Robolectric, with data served through
 * the helpers inherited from ConServidor. Each test fills in fields, clicks, and then checks the
 * toasts, the started intents, the SessionManager values and the server's data read back with
 * pedir. Refusals the screens make on their own, such as empty fields, are asserted at once.
 * Outcomes that need a server answer go through esperar or esperarToast first. The expected names,
 * positions, balances and phones assume route "1" with the loans of Ana Torres, Bruno Diaz and
 * Carla Ruiz in positions 1 to 3.
 */
package com.pellaria.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pellaria.movil.app.AppConfig;
import com.pellaria.movil.helper.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, work the route, change a position, register a payment, update a client, log out. */
@RunWith(RobolectricTestRunner.class)
public class RutaTest extends ConServidor {

    /**
     * Joins the names in lista.arraylist, each followed by ';', so three rows give "Ana
     * Torres;Bruno Diaz;Carla Ruiz;" and an empty list gives "". It reads the list behind the
     * adapter, so it reflects the search filter and any reload.
     */
    private static String nombres(list_Prestamos lista) {
        StringBuilder s = new StringBuilder();
        for (list_Prestamos.ObjectClientes c : lista.arraylist) {
            s.append(c.nombre).append(';');
        }
        return s.toString();
    }

    @Test
    public void loginOpensTheUsersRouteAndRefusesWrongOrEmptyFields() throws Exception {
        LoginActivity login = abrir(LoginActivity.class);
        EditText usuario = login.findViewById(R.id.usuario);
        EditText clave = login.findViewById(R.id.password);
        Button ingresar = login.findViewById(R.id.btnLogin);

        // Only the user is filled in, so the empty password is refused on the screen itself, and
        // the toast can be checked right after the click.
        usuario.setText("cobrador1");
        ingresar.performClick();
        assertEquals("Ingrese todos los campos", ShadowToast.getTextOfLatestToast());

        // A wrong password passes the local check and is refused by the server, so the test waits
        // for that toast instead of reading it at once.
        clave.setText("otra");
        ingresar.performClick();
        esperarToast("Usuario o clave incorrectos");

        // With the right pair, login finishes its screen and starts list_Prestamos with the route
        // id, route name and user id taken from the login answer; the user id is also kept in
        // SessionManager.
        clave.setText("clave123");
        ingresar.performClick();
        esperar(login::isFinishing);
        Intent ruta = shadowOf(login).getNextStartedActivity();
        assertEquals(list_Prestamos.class.getName(), ruta.getComponent().getClassName());
        assertEquals("1", ruta.getStringExtra("id_ruta"));
        assertEquals("Ruta Centro", ruta.getStringExtra("name_ruta"));
        assertEquals("1", ruta.getStringExtra("id_user_ruta"));
        assertEquals("1", new SessionManager(login).getIdUser());
    }

    @Test
    public void routeListsLoansInPositionOrderWithIconsSearchAndWhatsapp() throws Exception {
        list_Prestamos lista = abrirRuta();
        // Rows appear in position order, not in the order the names sort or the loans were
        // created.
        assertEquals("Ana Torres;Bruno Diaz;Carla Ruiz;", nombres(lista));
        assertEquals(R.drawable.ic_info_danger, icono(fila(lista.listClientes, 0)));
        assertEquals(R.drawable.ic_info_warning, icono(fila(lista.listClientes, 1)));
        assertEquals(R.drawable.ic_info_success, icono(fila(lista.listClientes, 2)));
        // Settings of route 1 read from the server are held in SessionManager as strings: interest
        // 20, maximum loan 1000000 and int_activo 0.
        assertEquals("20", SessionManager.getPrefIntRuta());
        assertEquals("1000000", SessionManager.getPrefMaxPrestamo());
        assertEquals("0", SessionManager.getPrefIntActivo());

        // The phone view of Bruno's row opens a WhatsApp send link through ACTION_VIEW rather than
        // placing a call.
        fila(lista.listClientes, 1).findViewById(R.id.tel_cliente_x).performClick();
        Intent whatsapp = shadowOf(lista).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals("https://api.whatsapp.com/send?phone=573001110003", whatsapp.getDataString());

        // The search ignores case, since "CARLA" still finds "Carla Ruiz"; clearing the text
        // brings back all three rows.
        lista.editsearch.setText("CARLA");
        assertEquals("Carla Ruiz;", nombres(lista));
        assertEquals(1, lista.listClientes.getAdapter().getCount());
        lista.editsearch.setText("");
        assertEquals(3, lista.listClientes.getAdapter().getCount());
    }

    @Test
    public void changingAPositionReloadsTheListInTheNewOrder() throws Exception {
        list_Prestamos lista = abrirRuta();
        // The context menu item on the third row opens a dialog whose field starts at that loan's
        // current position, 3.
        lista.onContextItemSelected(itemContextual(R.id.updatePosicion, lista.listClientes, 2));
        Dialog dialogo = ShadowDialog.getLatestDialog();
        EditText posicion = dialogo.findViewById(R.id.numberpick);
        assertEquals("3", posicion.getText().toString());

        // An empty position is refused on the dialog itself, with no request sent.
        posicion.setText("");
        dialogo.findViewById(R.id.btnChangePos).performClick();
        assertEquals("Seleccione la posición", ShadowToast.getTextOfLatestToast());

        // Moving Carla from 3 to 1 makes the server add one to every position from 1 up to 2, so
        // Ana becomes 2 and Bruno 3. The list only shows this once it reloads, hence the wait.
        posicion.setText("1");
        dialogo.findViewById(R.id.btnChangePos).performClick();
        esperar(() -> nombres(lista).equals("Carla Ruiz;Ana Torres;Bruno Diaz;"));
        assertEquals("1", lista.arraylist.get(0).posicion);
        assertEquals("3", lista.arraylist.get(2).posicion);
    }

    @Test
    public void aPaymentLowersTheBalanceAndTheLoanLeavesTheRoute() throws Exception {
        list_Prestamos lista = abrirRuta();
        View filaAna = fila(lista.listClientes, 0);
        // A tap on Ana's row starts InfoPrestamo for a result, carrying loan id "1" and its
        // balance "120000".
        lista.listClientes.performItemClick(filaAna, 0, 0);
        Intent intent = shadowOf(lista).getNextStartedActivityForResult().intent;
        assertEquals("1", intent.getStringExtra("id_prestamo"));
        assertEquals("120000", intent.getStringExtra("saldo_prestamo"));

        InfoPrestamo info = abrir(InfoPrestamo.class, intent);
        // Without an amount, the payment button is refused on the screen.
        info.findViewById(R.id.btnAbono).performClick();
        assertEquals("Ingrese todos los campos", ShadowToast.getTextOfLatestToast());
        ((EditText) info.findViewById(R.id.i_valor_abono)).setText("4000");
        // A payment of 4000 lowers the balance on the server to 120000 - 4000 = 116000. The
        // payment screen then finishes with RESULT_OK.
        info.findViewById(R.id.btnAbono).performClick();
        esperar(info::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());

        // Handing that result back to the list reloads it. Ana's row is then gone from the shown
        // list, while the route read straight from the server still holds her loan first.
        shadowOf(lista).receiveResult(intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertEquals("Bruno Diaz;Carla Ruiz;", nombres(lista));
        JSONArray ruta = pedir("GET", AppConfig.URL_CLIENTES_RUTA + "1", null).getJSONArray("datos");
        assertEquals("116000", ruta.getJSONObject(0).getString("saldo_prestamo"));

        // Carla's whole balance pays the loan off: it is no longer on the route
        View filaCarla = fila(lista.listClientes, 1);
        // After the reload Carla is the second shown row, so her position in the adapter is 1.
        lista.listClientes.performItemClick(filaCarla, 1, 1);
        InfoPrestamo pagoTotal = abrir(InfoPrestamo.class, shadowOf(lista).getNextStartedActivityForResult().intent);
        ((EditText) pagoTotal.findViewById(R.id.i_valor_abono)).setText("20000");
        pagoTotal.findViewById(R.id.btnAbono).performClick();
        esperar(pagoTotal::isFinishing);
        // A balance reaching 0 marks the loan "Pagado", and only loans "En Curso" are on the
        // route. So two loans remain, Ana's and then Bruno's.
        ruta = pedir("GET", AppConfig.URL_CLIENTES_RUTA + "1", null).getJSONArray("datos");
        assertEquals(2, ruta.length());
        assertEquals("Bruno Diaz", ruta.getJSONObject(1).getString("nombre"));
    }

    @Test
    public void updatingAClientFromThePaymentScreenKeepsTheNewData() throws Exception {
        list_Prestamos lista = abrirRuta();
        lista.listClientes.performItemClick(fila(lista.listClientes, 0), 0, 0);
        InfoPrestamo info = abrir(InfoPrestamo.class, shadowOf(lista).getNextStartedActivityForResult().intent);
        // The update button on the payment screen starts UpdateCliente for the loan's client, id
        // "1".
        info.findViewById(R.id.btnActualizarCliente).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals("1", intent.getStringExtra("id_cliente"));

        UpdateCliente cliente = abrir(UpdateCliente.class, intent);
        EditText direccion = cliente.findViewById(R.id.p_direccion);
        EditText telefono = cliente.findViewById(R.id.p_telefono);
        // The fields are filled only after the client arrives from the server, so the test waits
        // on the address before reading the phones.
        esperar(() -> direccion.getText().toString().equals("Calle 10 # 4-20"));
        assertEquals("3001110001", telefono.getText().toString());
        assertEquals("3001110002", ((TextView) cliente.findViewById(R.id.p_telefono2)).getText().toString());

        // An empty address is refused locally with the generic empty-fields toast.
        direccion.setText("");
        cliente.findViewById(R.id.btnUpdate).performClick();
        assertEquals("Ingrese todos los campos", ShadowToast.getTextOfLatestToast());

        // After saving, both phones come back with 57 in front. The new 3109998877 is stored as
        // 573109998877, and the untouched second phone, shown as 3001110002, is stored as
        // 573001110002.
        direccion.setText("Calle 99 # 1-01");
        telefono.setText("3109998877");
        cliente.findViewById(R.id.btnUpdate).performClick();
        esperarToast("Datos actualizados");
        JSONObject guardado = pedir("GET", AppConfig.URL_GET_CLIENTE + "1", null).getJSONArray("datos").getJSONObject(0);
        assertEquals("Calle 99 # 1-01", guardado.getString("direccion"));
        assertEquals("573109998877", guardado.getString("telefono"));
        assertEquals("573001110002", guardado.getString("telefono2"));
    }

    @Test
    public void aClientUpdateWaitsForTheClientAndKeepsTheSecondPhoneAsItWas() throws Exception {
        // With no active network, UpdateCliente warns by toast and leaves its update button
        // disabled. The saved NetworkInfo is put back afterwards so the rest of the test can reach
        // the server.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        UpdateCliente sinRed = abrir(UpdateCliente.class, "id_cliente", "1");
        assertEquals("No hay conexión a Internet", ShadowToast.getTextOfLatestToast());
        assertFalse(sinRed.findViewById(R.id.btnUpdate).isEnabled());
        shadowOf(cm).setActiveNetworkInfo(red);

        // Client 1 is given a second phone with prefix 52 instead of 57, to check that saving does
        // not rewrite a number that already carries a prefix.
        pedir("PUT", AppConfig.URL_UPDATE_CLIENTE + "1", new JSONObject().put("direccion", "Calle 10 # 4-20")
                .put("telefono", "573001110001").put("telefono2", "525512345678").put("nombre", "Ana Torres"));
        for (String id : new String[]{"1", "2"}) {
            UpdateCliente cliente = abrir(UpdateCliente.class, "id_cliente", id);
            // The button is enabled only once the client has loaded, so clicking earlier would do
            // nothing.
            esperar(() -> cliente.findViewById(R.id.btnUpdate).isEnabled());
            ((EditText) cliente.findViewById(R.id.p_direccion)).setText("Calle 1");
            cliente.findViewById(R.id.btnUpdate).performClick();
            esperarToast("Datos actualizados");
            // Clearing the recorded toasts keeps the next iteration from matching the "Datos
            // actualizados" left by this one.
            ShadowToast.reset();
        }
        // Client 1 keeps 525512345678 unchanged, and client 2's empty second phone stays empty
        // rather than being saved as a bare prefix.
        assertEquals("525512345678", pedir("GET", AppConfig.URL_GET_CLIENTE + "1", null).getJSONArray("datos").getJSONObject(0).getString("telefono2"));
        assertEquals("", pedir("GET", AppConfig.URL_GET_CLIENTE + "2", null).getJSONArray("datos").getJSONObject(0).getString("telefono2"));
    }

    @Test
    public void logoutClearsTheSessionAndOpensLogin() throws Exception {
        list_Prestamos lista = abrirRuta();
        assertEquals("1", SessionManager.getIdUserRuta());
        // The settings menu item logs out: it opens LoginActivity, finishes the list and empties
        // the stored route user and interest.
        shadowOf(lista).clickMenuItem(R.id.action_settings);
        assertEquals(LoginActivity.class.getName(), shadowOf(lista).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lista.isFinishing());
        assertEquals("", SessionManager.getIdUserRuta());
        assertEquals("", SessionManager.getPrefIntRuta());
    }
}
