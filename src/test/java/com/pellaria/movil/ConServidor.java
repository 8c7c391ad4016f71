/*
 * Base for tests that talk to a local ServidorStub: every test gets a newly started server before
 * it runs and a stopped one after it, and helpers post records to it over HTTP in the shape of the
 * app's own requests. Activities are built with Robolectric from intents, then the tests poll the
 * main looper with esperar until asynchronous answers have landed. Rows, icons, dialogs and toasts
 * are read back through Robolectric shadows. The session helper writes the preferences the screens
 * read, so tests call it before opening the screens that depend on those values.
 */
package com.pellaria.movil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaria.movil.app.AppConfig;
import com.pellaria.movil.helper.SessionManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorStub;

/** Starts the server's stand-in, fresh from its data file, on the port that AppConfig names. */
public abstract class ConServidor {

    protected ServidorStub servidor;

    @Before
    public void iniciarServidor() throws Exception {
        // The port comes from the app's own server URL, so the app's requests reach this server
        // unchanged.
        servidor = new ServidorStub(new URL(AppConfig.SERVIDOR).getPort(), "stubs/server/datos.json");
        servidor.iniciar();
    }

    @After
    public void detenerServidor() {
        servidor.detener();
    }

    /** Runs the main looper until the condition holds, as Volley delivers its answers there. */
    protected static void esperar(BooleanSupplier condicion) throws InterruptedException {
        // At most 500 rounds, roughly five seconds, with the check made before each round. The 10
        // ms sleep gives the request's background work time to finish before the next idle.
        for (int i = 0; i < 500 && !condicion.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition that never held fails the test here and
        // does not let it continue.
        assertTrue(condicion.getAsBoolean());
    }

    protected static void esperarToast(String texto) throws InterruptedException {
        // Only the latest toast counts, so a matching toast followed by another one does not
        // satisfy the wait.
        esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A request to the stand-in as the app sends it, with the app's Autorizacion header. */
    protected static JSONObject pedir(String metodo, String url, JSONObject cuerpo) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(metodo);
        c.setRequestProperty("Autorizacion", AppConfig.Autorizacion);
        // Without a body no output stream is opened, so GET requests go out bare. setDoOutput must
        // be called before getOutputStream.
        if (cuerpo != null) {
            c.setDoOutput(true);
            // Closing the stream ends the body before the response is read.
            try (OutputStream os = c.getOutputStream()) {
                os.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // The reply must parse as a JSON object. An HTTP error status makes getInputStream throw,
        // which fails the test.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    // ---- data made through the stand-in, as the app sends it ----

    protected static JSONObject pago(String idPrestamo, String valor, String fechaHora) throws Exception {
        // Every record is posted as user 1, with amounts as plain digit strings.
        return pedir("POST", AppConfig.URL_REG_PAGO, new JSONObject().put("id_prestamo", idPrestamo)
                .put("valor_pago", valor).put("id_usuario", "1").put("fecha_hora", fechaHora));
    }

    protected static JSONObject caja(String fecha) throws Exception {
        return pedir("POST", AppConfig.URL_CAJA, new JSONObject().put("id", "1").put("id_user_reg", "1").put("fecha", fecha));
    }

    protected static JSONObject gasto(String valor, String fechaHora) throws Exception {
        return pedir("POST", AppConfig.NUEVO_GASTO, new JSONObject().put("valor", valor).put("concepto", "Almuerzo")
                .put("id_usuario", "1").put("fecha_hora", fechaHora));
    }

    protected static void base(LocalDate dia, String sale, String home) throws Exception {
        // The reply is discarded. fecha_caja is the ISO day of the LocalDate passed in.
        pedir("POST", AppConfig.URL_REG_BASE, new JSONObject().put("id_usuario", "1").put("fecha_caja", dia.toString())
                .put("saldo_actual", "0").put("valor_sale", sale).put("valor_home", home));
    }

    protected static <T extends Activity> T abrir(Class<T> pantalla, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), pantalla);
        // Extras come in key, value pairs, so ("id_ruta", "1") puts id_ruta = "1". An odd count
        // throws on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return abrir(pantalla, intent);
    }

    protected static <T extends Activity> T abrir(Class<T> pantalla, Intent intent) {
        // setup() drives the activity through create, start and resume until it is visible, so its
        // views exist on return.
        return Robolectric.buildActivity(pantalla, intent).setup().get();
    }

    /** The route's loan list as login opens it, loaded. */
    protected static list_Prestamos abrirRuta() throws InterruptedException {
        list_Prestamos lista = abrir(list_Prestamos.class, "id_ruta", "1", "name_ruta", "Ruta Centro", "id_user_ruta", "1");
        // A non-null adapter is taken as the sign that the route's list has loaded.
        esperar(() -> lista.listClientes.getAdapter() != null);
        return lista;
    }

    /** The session of the seed's collector as login and the route leave it. */
    protected static void sesion(String intActivo) {
        // The values are written through SessionManager: an interest of 20, a loan maximum of
        // 1,000,000, and the given interest switch.
        SessionManager s = new SessionManager(RuntimeEnvironment.getApplication());
        s.setIdUser("1");
        s.setIdUserRuta("1");
        s.setPrefInteres("20");
        s.setPrefMaxPrestamo("1000000");
        s.setPrefIntActivo(intActivo);
    }

    protected static int icono(View fila) {
        // Returns the resource id the row's state icon was created from, so it compares directly
        // with R.drawable constants.
        return shadowOf(((ImageView) fila.findViewById(R.id.imageState)).getDrawable()).getCreatedFromResId();
    }

    protected static View fila(ListView lista, int posicion) {
        // A null convertView makes the adapter build a new row on each call, reflecting its data
        // at that moment.
        return lista.getAdapter().getView(posicion, null, lista);
    }

    /** A context menu item chosen on a row of a list. */
    protected static RoboMenuItem itemContextual(int id, ListView lista, int posicion) {
        // The row view is the target, and the row position is used both as position and as id.
        final android.widget.AdapterView.AdapterContextMenuInfo info =
                new android.widget.AdapterView.AdapterContextMenuInfo(fila(lista, posicion), posicion, posicion);
        // getMenuInfo is overridden because onContextItemSelected reads the chosen row from it.
        return new RoboMenuItem(id) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /** Every text of the dialog last shown, one after another. */
    protected static String textoDelDialogo() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // With no dialog shown yet the result is empty, so contains checks made through esperar
        // keep waiting.
        return dialogo == null ? "" : textos(dialogo.getWindow().getDecorView());
    }

    /** Presses the button of the dialog last shown, as a user accepts its message. */
    protected static void aceptarDialogo() {
        // Throws if no dialog has been shown or if the dialog holds no Button.
        boton(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performClick();
    }

    private static View boton(View v) {
        // Searches depth-first with children in order, so with several buttons the one earliest in
        // the view tree wins.
        if (v instanceof android.widget.Button) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View b = boton(((ViewGroup) v).getChildAt(i));
            if (b != null) return b;
        }
        return null;
    }

    private static String textos(View v) {
        // Any TextView, Buttons and EditTexts included, contributes its text followed by "|". A
        // title and a message therefore give "Title|Message|".
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(textos(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }
}
