/*
 * Robolectric tests of the day screens opened from the route list's menu: collections, payments,
 * loans, the due amount, expenses and the cash box. They run against the seed data plus records
 * posted first through the ConServidor helpers. Each test posts what it needs and opens the screen
 * from the exact intent the menu fires. It then waits for the asynchronous load and checks the
 * formatted figures, list filtering, row icons, dialogs and toasts. ShadowPdfDocument is active
 * for the whole class.
 */
package com.pellaria.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pellaria.movil.app.AppConfig;
import com.pellaria.movil.helper.Utilidades;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sombras.ShadowPdfDocument;

/** The day's views, the expenses and the cash box, on data made through the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
public class DiaTest extends ConServidor {

    private static void prestamoDeHoy(String nombre, String identificacion, String valor) throws Exception {
        // Posts a loan dated now, so it counts among today's loans, with collection starting
        // tomorrow. The test requires estado 1 in the reply.
        assertEquals(1, pedir("POST", AppConfig.URL_NUEVO_PRESTAMO, new JSONObject().put("posicion", "1")
                .put("inicio_cobro", LocalDate.now().plusDays(1).toString()).put("nombre", nombre).put("identificacion", identificacion)
                .put("direccion", "Calle 1").put("telefono", "573000000000").put("valor_prestamo", valor).put("tasa_interes", "20")
                .put("tipo_prestamo", "Lunes a Viernes").put("num_cuotas", "24").put("dias_prestamo", "0,0,0,0,0,0,0")
                .put("id_ruta", "1").put("fecha_hora", Utilidades.dateTimeActual()).put("id_user_registra", "1")).getInt("estado"));
    }

    private static <T extends Activity> T desdeElMenu(int item, Class<T> pantalla) throws Exception {
        // Opens the route, writes the session, picks the menu item, and builds the target screen
        // from the intent the list fired after checking that it names the expected class.
        list_Prestamos lista = abrirRuta();
        // Written after the route has loaded and before the target screen is built, so that screen
        // reads these values.
        sesion("0");
        shadowOf(lista).clickMenuItem(item);
        Intent intent = shadowOf(lista).getNextStartedActivity();
        assertEquals(pantalla.getName(), intent.getComponent().getClassName());
        return abrir(pantalla, intent);
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ActivityCaja cajaActualizada() throws Exception {
        ActivityCaja caja = desdeElMenu(R.id.loadCaja, ActivityCaja.class);
        // The close-of-day button starts hidden; theCashBoxShowsTheDaysFiguresAndTheCloseOfDay
        // checks that it shows after an update.
        assertEquals(View.GONE, caja.findViewById(R.id.btnCierreDia).getVisibility());
        caja.findViewById(R.id.btnUpdateCaja).performClick();
        // Text in c_cobrar_hoy is taken as the sign that the update's answer has been applied.
        esperar(() -> !texto(caja, R.id.c_cobrar_hoy).isEmpty());
        return caja;
    }

    @Test
    public void todaysCollectionsShowWhichArePaidAndAPaymentMarksItsRow() throws Exception {
        // A 4,000 payment on loan 2 dated now means one of today's three collections is already
        // paid when the list opens.
        pago("2", "4000", Utilidades.dateTimeActual());
        CobrosHoy cobros = desdeElMenu(R.id.loadCobrosHoy, CobrosHoy.class);
        esperar(() -> cobros.listClientes.getAdapter() != null);
        assertEquals(3, cobros.listClientes.getAdapter().getCount());
        // Row 0 is unpaid and shows the info icon, while row 1 is the paid one.
        assertEquals(R.drawable.ic_info, icono(fila(cobros.listClientes, 0)));
        assertEquals(R.drawable.ic_check_circle, icono(fila(cobros.listClientes, 1)));

        cobros.listClientes.performItemClick(fila(cobros.listClientes, 0), 0, 0);
        // InfoPrestamo is started for a result. Building it from that same intent and handing its
        // result back by hand reproduces the round trip.
        Intent intent = shadowOf(cobros).getNextStartedActivityForResult().intent;
        InfoPrestamo info = abrir(InfoPrestamo.class, intent);
        ((EditText) info.findViewById(R.id.i_valor_abono)).setText("4000");
        info.findViewById(R.id.btnAbono).performClick();
        esperar(info::isFinishing);
        // Feeding the result back makes the list mark row 0 as paid, while row 2 keeps its info
        // icon.
        shadowOf(cobros).receiveResult(intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertEquals(R.drawable.ic_check_circle, icono(fila(cobros.listClientes, 0)));
        assertEquals(R.drawable.ic_info, icono(fila(cobros.listClientes, 2)));
    }

    @Test
    public void todaysPaymentsAreListedWithTheirTotalAndFilteredByName() throws Exception {
        pago("1", "4000", Utilidades.dateTimeActual());
        pago("2", "8500", Utilidades.dateTimeActual());
        PagosdelDia pagos = desdeElMenu(R.id.loadPagosdeHoy, PagosdelDia.class);
        esperar(() -> pagos.listPagosHoy.getAdapter() != null);
        assertEquals(2, pagos.listPagosHoy.getAdapter().getCount());
        // 4,000 + 8,500 = 12,500, shown with a thousands comma.
        assertEquals("12,500", pagos.TotalPagosDia.getText().toString());
        // Uppercase "BRUNO" still leaves one row, the 8,500 payment.
        pagos.editsearch.setText("BRUNO");
        assertEquals(1, pagos.listPagosHoy.getAdapter().getCount());
        assertEquals("8,500", ((TextView) fila(pagos.listPagosHoy, 0).findViewById(R.id.valor_delpago)).getText().toString());
    }

    @Test
    public void todaysLoansAreListedWithTheTotalLentAndFilteredByName() throws Exception {
        prestamoDeHoy("Diego Paz", "2001", "100000");
        prestamoDeHoy("Elena Rey", "2002", "50000");
        PrestamosHoy prestamos = desdeElMenu(R.id.loadPrestamosHoy, PrestamosHoy.class);
        esperar(() -> prestamos.listPrestamosHoy.getAdapter() != null);
        assertEquals(2, prestamos.listPrestamosHoy.getAdapter().getCount());
        // 100,000 + 50,000 = 150,000 lent today.
        assertEquals("150,000", texto(prestamos, R.id.total_prestado));
        // Lowercase "elena" matches "Elena Rey", so case does not matter to the filter.
        prestamos.editsearch.setText("elena");
        assertEquals(1, prestamos.listPrestamosHoy.getAdapter().getCount());
        assertEquals("Elena Rey", ((TextView) fila(prestamos.listPrestamosHoy, 0).findViewById(R.id.nombreCliente)).getText().toString());
    }

    @Test
    public void theDaysTotalsOfMillionsKeepEveryPeso() throws Exception {
        // 9,000,000 + 8,000,001 = 17,000,001, which is above 2^24 = 16,777,216, past which a float
        // cannot hold every whole number and would give 17,000,000. The odd peso in the expected
        // totals therefore shows the sum was kept exactly.
        prestamoDeHoy("Diego Paz", "2001", "9000000");
        prestamoDeHoy("Elena Rey", "2002", "8000001");
        // The payments on loans 5 and 6 equal the two amounts lent, so both screens must show the
        // same total.
        pago("5", "9000000", Utilidades.dateTimeActual());
        pago("6", "8000001", Utilidades.dateTimeActual());
        PrestamosHoy prestamos = desdeElMenu(R.id.loadPrestamosHoy, PrestamosHoy.class);
        esperar(() -> prestamos.listPrestamosHoy.getAdapter() != null);
        assertEquals("17,000,001", texto(prestamos, R.id.total_prestado));
        PagosdelDia pagos = desdeElMenu(R.id.loadPagosdeHoy, PagosdelDia.class);
        esperar(() -> pagos.listPagosHoy.getAdapter() != null);
        assertEquals("17,000,001", pagos.TotalPagosDia.getText().toString());
    }

    @Test
    public void whatIsDueTodayIsTheSumOfTodaysCuotas() throws Exception {
        prestamoDeHoy("Diego Paz", "2001", "100000");
        DatosDia dia = desdeElMenu(R.id.loadDebCobrar, DatosDia.class);
        // The new loan's collection begins tomorrow, so the 12,000 due is expected to come from
        // cuotas already due today.
        esperar(() -> !texto(dia, R.id.d_debido_cobrar).isEmpty());
        assertEquals("12,000", texto(dia, R.id.d_debido_cobrar));
    }

    @Test
    public void anExpenseIsStoredAndTheFormClears() throws Exception {
        activity_gasto gasto = desdeElMenu(R.id.loadGasto, activity_gasto.class);
        EditText valor = gasto.findViewById(R.id.valor_gasto);
        EditText concepto = gasto.findViewById(R.id.concepto);
        valor.setText("15000");
        // The toast is read at once with no wait, since it appears on the click itself.
        gasto.findViewById(R.id.btnRegisterGasto).performClick();
        assertEquals("Ingrese todos los campos", ShadowToast.getTextOfLatestToast());
        concepto.setText("Gasolina");
        gasto.findViewById(R.id.btnRegisterGasto).performClick();
        esperarToast("Gasto registrado");
        assertEquals("", valor.getText().toString());
        assertEquals("", concepto.getText().toString());
        // The server returns the amount as plain digits, "15000", not in the comma form shown on
        // screen.
        assertEquals("15000", caja(LocalDate.now().toString()).getJSONArray("datos").getJSONObject(0).getString("gastos"));
    }

    @Test
    public void theCashBoxShowsTheDaysFiguresAndTheCloseOfDay() throws Exception {
        // Yesterday's base, with 200,000 going out, becomes today's previous balance.
        base(LocalDate.now().minusDays(1), "200000", "50000");
        pago("1", "4000", Utilidades.dateTimeActual());
        prestamoDeHoy("Diego Paz", "2001", "100000");
        gasto("15000", Utilidades.dateTimeActual());

        ActivityCaja caja = cajaActualizada();
        assertEquals("200,000", texto(caja, R.id.c_saldo_anterior));
        assertEquals("0", texto(caja, R.id.c_recibido));
        assertEquals("4,000", texto(caja, R.id.c_total_cobros));
        assertEquals("100,000", texto(caja, R.id.c_total_prestamos));
        assertEquals("15,000", texto(caja, R.id.c_total_gastos));
        assertEquals("0", texto(caja, R.id.c_total_entregado));
        // 200,000 previous + 0 received + 4,000 collected − 100,000 lent − 15,000 spent − 0
        // delivered = 89,000.
        assertEquals("89,000", texto(caja, R.id.c_saldo_actual));
        // The loan added today starts tomorrow, so the due figure stays at 12,000, as in
        // whatIsDueTodayIsTheSumOfTodaysCuotas.
        assertEquals("12,000", texto(caja, R.id.c_cobrar_hoy));
        assertEquals(View.VISIBLE, caja.findViewById(R.id.btnCierreDia).getVisibility());
    }

    @Test
    public void theBaseRecomputesBaseSeguraAndTheNextCajaDeliversIt() throws Exception {
        pago("3", "20000", Utilidades.dateTimeActual());
        ActivityCaja caja = cajaActualizada();
        caja.findViewById(R.id.btnRegBase).performClick();
        // Waits for a dialog that holds the base fields, not just for any dialog.
        esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.b_saldo_ant) != null);
        Dialog base = ShadowDialog.getLatestDialog();
        assertEquals("20,000", ((TextView) base.findViewById(R.id.b_saldo_ant)).getText().toString());
        assertEquals("0", ((TextView) base.findViewById(R.id.b_base_seg)).getText().toString());
        ((EditText) base.findViewById(R.id.b_base_salida)).setText("5000");
        // Typing "5000" is regrouped to "5,000", and the base segura becomes 20,000 − 5,000 =
        // 15,000.
        assertEquals("5,000", ((EditText) base.findViewById(R.id.b_base_salida)).getText().toString());
        assertEquals("15,000", ((TextView) base.findViewById(R.id.b_base_seg)).getText().toString());
        base.findViewById(R.id.btnRegistrarBase).performClick();
        esperar(() -> textoDelDialogo().contains("La información se registro con exito."));

        caja.findViewById(R.id.btnUpdateCaja).performClick();
        // After the base is registered, the 15,000 shows as delivered and the balance drops to
        // 20,000 − 15,000 = 5,000.
        esperar(() -> texto(caja, R.id.c_total_entregado).equals("15,000"));
        assertEquals("5,000", texto(caja, R.id.c_saldo_actual));
    }

    @Test
    public void theBaseWaitsForTheCajaWhileTheBalanceIsUnknown() throws Exception {
        // Without an update first the balance is unknown, so the base is refused with a toast.
        ActivityCaja caja = desdeElMenu(R.id.loadCaja, ActivityCaja.class);
        caja.findViewById(R.id.btnRegBase).performClick();
        esperarToast("Actualice la caja primero");
    }

    @Test
    public void closingTheDayWritesAndSharesThePdfBlocksTheUserAndCajaThenLogsOut() throws Exception {
        pago("1", "4000", Utilidades.dateTimeActual());
        ActivityCaja caja = cajaActualizada();
        caja.findViewById(R.id.btnCierreDia).performClick();

        File pdf = new File(Environment.getExternalStorageDirectory(), "Download/caja_ottimo_movil.pdf");
        // ISO-8859-1 maps every byte to one char, so binary parts of the PDF cannot break the text
        // checks.
        String contenido = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(contenido.startsWith("%PDF-1.4"));
        assertTrue(contenido.contains("(TOTAL COBROS:) Tj"));
        // The 4,000 collected must be drawn at text position 220, 465 of the page.
        assertTrue(contenido.contains("220.0 465.0 Td (4,000) Tj"));
        // Sharing goes through a chooser that wraps an intent carrying the PDF type and a content
        // Uri from the app's provider authority.
        Intent chooser = shadowOf(caja).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent compartir = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", compartir.getType());
        Uri uri = compartir.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pellaria.app.provider", uri.getAuthority());
        esperarToast("Cierre del dia registrado, usuario bloqueado");

        // Updating after the close brings up the blocked-user dialog. The activity stays open
        // until the dialog is accepted, then finishes and starts the login screen.
        caja.findViewById(R.id.btnUpdateCaja).performClick();
        esperar(() -> textoDelDialogo().contains("Usuario Bloqueado"));
        assertFalse(caja.isFinishing());
        aceptarDialogo();
        assertTrue(caja.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(caja).getNextStartedActivity().getComponent().getClassName());
    }
}
