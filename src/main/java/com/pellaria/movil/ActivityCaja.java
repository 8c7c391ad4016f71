/*
 * Shows the current day's cash-box summary for the logged-in user and lets them register the day's
 * base and close the day. Each action first checks connectivity and then posts a JSON body to a
 * server endpoint through the app-wide Volley queue, with the same "Autorizacion" header on every
 * request. The callbacks switch on the response's "estado" field to fill the TextViews, open
 * dialogs or show the server's "mensaje". A successful caja update chains a second request for the
 * amount due today and reveals the closing button. Closing draws the displayed figures into a PDF,
 * saves and shares it, and then posts a block request for the user. One progress dialog and the
 * raw balance string saldo_actual_g are shared by all of these flows.
 */
package com.pellaria.movil;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.refactor.lib.colordialog.PromptDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.desai.vatsal.mydynamictoast.MyDynamicToast;
import com.pellaria.movil.app.AppConfig;
import com.pellaria.movil.app.AppController;
import com.pellaria.movil.helper.NumberTextWatcherForThousand;
import com.pellaria.movil.helper.SQLiteHandler;
import com.pellaria.movil.helper.SessionManager;
import com.pellaria.movil.helper.Utilidades;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCaja extends AppCompatActivity {

    /**
     * Holds the instance-side session, used for getIdUser(); the route id and logout go through
     * static SessionManager calls instead.
     */
    private SessionManager session;
    /**
     * A single progress dialog serves every request in this screen. Each flow shows it before its
     * request and tries to hide it on every success, server-error, JSON-error and network-error
     * path, through the guarded showDialog/hideDialog helpers.
     */
    private ProgressDialog pDialog;

    private SQLiteHandler db;
    private Button btnCaja, btnRBase, btnCierre;
    public DatePicker dateCaja;
    /**
     * Application context, used only for the connectivity checks and the offline toasts in the
     * button handlers.
     */
    public Context mContext;
    public Menu menu;
    private TextView c_saldo_anterior,
            c_recibido,
            c_total_cobros,
            c_total_gastos,
            c_total_entregado,
            c_total_prestamos,
            c_saldo_actual,
            c_cobrar_hoy;

    public TextView fecha_caja_m;
    /**
     * Raw balance string as the server sent it. It stays null until either UpdateCaja or the base
     * query returns one, and the base dialog and ingresarBase read it from here.
     */
    public String saldo_actual_g;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caja);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Runtime permissions exist only from API 23, hence the check against LOLLIPOP_MR1 (22).
        // The request is asynchronous, so onCreate carries on without waiting for the user's
        // answer.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        // setSupportActionBar was called just above, so getSupportActionBar() returns the
        // toolbar-backed bar here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Actualizar Caja");
        session = new SessionManager(getApplicationContext());

        btnCaja = (Button) findViewById(R.id.btnUpdateCaja);
        dateCaja = findViewById(R.id.datePickerCaja);

        // Built with the activity rather than mContext, because a dialog needs an activity window
        // to attach to.
        pDialog = new ProgressDialog(ActivityCaja.this);
        pDialog.setCancelable(false);

        mContext = getApplicationContext();

        c_saldo_anterior = findViewById(R.id.c_saldo_anterior);
        c_recibido = findViewById(R.id.c_recibido);
        c_total_cobros = findViewById(R.id.c_total_cobros);
        c_total_gastos = findViewById(R.id.c_total_gastos);
        c_total_entregado = findViewById(R.id.c_total_entregado);
        c_total_prestamos = findViewById(R.id.c_total_prestamos);
        c_saldo_actual = findViewById(R.id.c_saldo_actual);
        c_cobrar_hoy = findViewById(R.id.c_cobrar_hoy);
        fecha_caja_m = (TextView) findViewById(R.id.fecha_caja_m);
        // The date is set once, when the screen is created, and createPdf later reuses this exact
        // text as the PDF header.
        fecha_caja_m.setText("FECHA CAJA: " + Utilidades.dateTimeActual());

        btnRBase = (Button) findViewById(R.id.btnRegBase);
        btnCierre = (Button) findViewById(R.id.btnCierreDia);

        /* Botón para actualizar la caja */
        btnCaja.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress dialog appears before the connectivity test, so the offline branch
                // has to hide it again. Online, UpdateCaja's callbacks hide it instead.
                pDialog.setMessage("Consultando ...");
                showDialog();
                boolean isOnline = isOnline(mContext);
                if (isOnline) {
                    UpdateCaja();
                } else {
                    MyDynamicToast.informationMessage(mContext, "No hay conexión a Internet");
                    hideDialog();
                }
            }
        });

        /* Botón para registrar base */
        btnRBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No dialog is shown here. showDialogBase raises the progress dialog itself, and
                // hideDialog on the offline path is a no-op when nothing is showing.
                boolean isOnline = isOnline(mContext);
                if (isOnline) {
                    showDialogBase();
                } else {
                    MyDynamicToast.informationMessage(mContext, "No hay conexión a Internet");
                    hideDialog();
                }
            }
        });

        /* Botón para cierre */
        btnCierre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isOnline = isOnline(mContext);
                if (isOnline) {
                    // createPdf copies whatever the TextViews currently show, so the PDF holds the
                    // figures from the last successful UpdateCaja. createPdf catches its own
                    // IOException, so bloqueoUsuario is posted whether or not the file was
                    // written.
                    createPdf("Prueba del PDF");
                    bloqueoUsuario();
                } else {
                    MyDynamicToast.informationMessage(mContext, "No hay conexión a Internet");
                    hideDialog();
                }
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item consumes the event by returning true. The other handled ids still
        // fall through to super, and "home" closes this screen with finish().
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            logoutUser();
            return true;
        }
        if (id == R.id.newRg) {
            MyDynamicToast.informationMessage(ActivityCaja.this, "Nueva Ruta");
        }

        if (id == R.id.loadDebCobrar) {
            Intent intent = new Intent(ActivityCaja.this, DatosDia.class);
            startActivity(intent);
        }
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Eliminar Session de usuario
     */
    private void logoutUser() {
        // Clears the stored preferences before opening the login screen. finish() then removes
        // this activity so Back does not return to it.
        SessionManager.deletePreferences();
        Intent intent = new Intent(ActivityCaja.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The shared main menu is reused, and entries that belong to other screens are hidden. The
        // Menu is also kept in a field for later access.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.loadCliente).setVisible(false);
        menu.findItem(R.id.newRg).setVisible(false);
        menu.findItem(R.id.menu_prestamo).setVisible(false);
        menu.findItem(R.id.loadAllCl).setVisible(false);
        menu.findItem(R.id.loadCaja).setVisible(false);
        menu.findItem(R.id.loadCobrosHoy).setVisible(false);
        menu.findItem(R.id.loadAllPrestamos).setVisible(false);
        menu.findItem(R.id.loadPrestamosHoy).setVisible(false);
        menu.findItem(R.id.loadPagosdeHoy).setVisible(false);
        return true;
    }

    /**
     * Conectar con el servicio para traer la caja
     */
    private void UpdateCaja() {
        dateCaja.getYear();
        dateCaja.getMonth();
        dateCaja.getDayOfMonth();

        // The body carries the route id from SessionManager, the user id and today's date from
        // Utilidades.diaActual(). The date picker's values are not part of it.
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("id", SessionManager.getIdUserRuta());
            jsonBody.put("id_user_reg", session.getIdUser());
            jsonBody.put("fecha", Utilidades.diaActual());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Construyendo  el request JSON
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                AppConfig.URL_CAJA,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getInt throws JSONException when "estado" is absent, and that lands
                            // in the catch below, which hides the progress dialog. Code 1 fills
                            // the summary, 19 opens the wrong-date prompt, 18 opens the
                            // blocked-user prompt, and any other code shows the server's
                            // "mensaje".
                            int estado = response.getInt("estado");
                            if (estado == 1) {
                                JSONArray jsonArray = response.getJSONArray("datos");
                                // Only the first element of "datos" is read. An empty array makes
                                // getJSONObject(0) throw JSONException, which leaves the labels
                                // unchanged and hides the dialog.
                                JSONObject jsonT = jsonArray.getJSONObject(0);

                                // Each label gets the server string formatted for display by
                                // Utilidades.formatNumber. A missing key throws and stops the
                                // remaining labels from being filled.
                                c_saldo_anterior.setText(Utilidades.formatNumber(jsonT.getString("saldo_anterior")));
                                c_recibido.setText(Utilidades.formatNumber(jsonT.getString("recibido")));
                                c_total_cobros.setText(Utilidades.formatNumber(jsonT.getString("cobros")));
                                c_total_prestamos.setText(Utilidades.formatNumber(jsonT.getString("prestamos")));
                                c_total_gastos.setText(Utilidades.formatNumber(jsonT.getString("gastos")));
                                c_total_entregado.setText(Utilidades.formatNumber(jsonT.getString("entregado")));
                                c_saldo_actual.setText(Utilidades.formatNumber(jsonT.getString("saldo_actual")));
                                // The raw, unformatted string is kept because the base dialog
                                // parses it with Double.parseDouble. The formatted TextView text
                                // would not parse once separators are added.
                                saldo_actual_g = jsonT.getString("saldo_actual");
                                hideDialog();
                                // The closing button is made visible only after the figures are on
                                // screen, so the PDF it produces has data to copy.
                                btnCierre.setVisibility(View.VISIBLE);
                                // The progress dialog was already hidden just above, so the
                                // amount-due request runs with no progress indicator. Its own
                                // hideDialog calls are then harmless no-ops.
                                debidoCobrar(jsonT.getString("cobros"));
                            } else if(estado == 19) {
                                hideDialog();
                                new PromptDialog(ActivityCaja.this)
                                        .setDialogType(4)
                                        .setAnimationEnable(true)
                                        .setTitleText("Fecha Incorrecta")
                                        .setContentText("Por favor verifique la fecha de su dispositivo")
                                        .setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                                            @Override
                                            public void onClick(PromptDialog dialog) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            } else if (estado == 18){
                                // For a blocked user the prompt is shown and the session is
                                // cleared once it is accepted, returning to LoginActivity.
                                hideDialog();
                                new PromptDialog(ActivityCaja.this)
                                        .setDialogType(4)
                                        .setAnimationEnable(true)
                                        .setTitleText("Usuario Bloqueado")
                                        .setContentText("Por favor contacte el administrador")
                                        .setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                                            @Override
                                            public void onClick(PromptDialog dialog) {
                                                dialog.dismiss();
                                                logoutUser();
                                            }
                                        }).show();
                            }
                            else {
                                // For any unlisted code the server's message is shown. If
                                // "mensaje" is also absent, getString throws and the catch hides
                                // the dialog instead.
                                MyDynamicToast.informationMessage(ActivityCaja.this, response.getString("mensaje"));
                                hideDialog();
                            }
                        } catch (JSONException err) {
                            err.printStackTrace();
                            hideDialog();
                            Log.i("Ver", "Error " + err.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures are only logged. The dialog is hidden, and the
                        // labels and saldo_actual_g keep their previous values.
                        Log.i("Websocket", "Error " + error.getMessage());
                        hideDialog();
                    }
                }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        // Añadir el request a la cola
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * The isShowing check lets callers invoke this repeatedly without stacking dialogs.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Several flows call hideDialog more than once, or after the dialog was already dismissed. The
     * isShowing check makes those extra calls no-ops.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Verificar si hay acceso a Internet
     */
    public static boolean isOnline(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isAvailable() && netInfo.isConnected());
    }


    /**
     * The base dialog is built right away but only shown once the base query answers. The answer
     * either loads today's stored base or falls back to the saldo_actual_g that UpdateCaja set. On
     * any failure path the dialog is never shown.
     */
    private void showDialogBase() {
        showDialog();
        final Dialog dialogBase = new Dialog(ActivityCaja.this);
        dialogBase.setContentView(R.layout.base_view);
        dialogBase.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogBase.setTitle("Registrar Base");

        final TextView b_saldo_ant = (TextView) dialogBase.findViewById(R.id.b_saldo_ant);
        final TextView b_base_seg = (TextView) dialogBase.findViewById(R.id.b_base_seg);
        final EditText b_base_salida = (EditText) dialogBase.findViewById(R.id.b_base_salida);

        // The exit-base field reformats its input with thousand separators. That is why the
        // register handler and the second watcher strip commas before using the text.
        b_base_salida.addTextChangedListener(new NumberTextWatcherForThousand(b_base_salida));
        Button btnRegistrarBase = (Button) dialogBase.findViewById(R.id.btnRegistrarBase);
        btnRegistrarBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the raw balance string plus both fields with commas removed. A typed
                // "50,000" becomes "50000". The safe-base text has its commas removed the same way
                // after formatNumberInt formatted it.
                ingresarBase(saldo_actual_g, b_base_salida.getText().toString().trim().replaceAll("\\,", ""),
                        b_base_seg.getText().toString().trim().replaceAll("\\,", ""), dialogBase);
            }
        });

        // The query is keyed by user id and today's date, the same pair that ingresarBase later
        // stores the base under.
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("id_usuario", session.getIdUser());
            jsonBody.put("fecha_caja", Utilidades.diaActual());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                AppConfig.URL_CONSULTA_BASE,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int estado = response.getInt("estado");
                            if (estado == 1) {
                                JSONArray jsonArray = response.getJSONArray("datos");
                                // A non-empty "datos" means a base was already registered today,
                                // so its stored balance, exit value and safe value are shown
                                // instead of new ones.
                                if (jsonArray.length() >0) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                                    // Overwrites the balance from UpdateCaja with the one stored
                                    // alongside the base. The subtraction in the watcher and the
                                    // value sent by ingresarBase both use it from this point on.
                                    saldo_actual_g = jsonObject.getString("saldo_actual");
                                    b_saldo_ant.setText("" + Utilidades.formatNumberInt(jsonObject.getString("saldo_actual")));
                                    // This setText runs before the subtraction watcher below is
                                    // attached. The stored valor_home shown in b_base_seg is
                                    // therefore kept rather than recomputed.
                                    b_base_salida.setText(""+ jsonObject.getString("valor_sale"));
                                    b_base_seg.setText("" + Utilidades.formatNumberInt(jsonObject.getString("valor_home")));
                                } else if (saldo_actual_g == null) {
                                    // No base today and no caja loaded yet: the current balance is
                                    // unknown, so the dialog waits for a caja update.
                                    MyDynamicToast.informationMessage(ActivityCaja.this, "Actualice la caja primero");
                                    hideDialog();
                                    return;
                                } else {
                                    // With no base yet, the whole current balance is shown and the
                                    // safe base starts at "0" until the user types an exit value.
                                    b_saldo_ant.setText("" + Utilidades.formatNumberInt(saldo_actual_g));
                                    b_base_seg.setText("0");
                                }
                                // The subtraction watcher is attached only after the initial
                                // values are set, so loading them does not trigger a
                                // recomputation. From then on every edit of the exit base updates
                                // the safe base.
                                b_base_salida.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable editable) {
                                        if (!editable.equals("")) {
                                            // Commas added by the thousand watcher are removed so
                                            // the text can be parsed as a number.
                                            String value = editable.toString().trim().replaceAll("\\,", ""); // Para quitar las comas
                                            if (value =="" || value.isEmpty()) {
                                                // An emptied field means nothing leaves, so the safe
                                                // base shows the full balance.
                                                b_base_seg.setText("" + Utilidades.formatNumberInt(saldo_actual_g));

                                            } else {
                                                // Base segura is the current balance minus the typed
                                                // exit base. For example, saldo_actual_g "150000"
                                                // and a typed "50,000" give value "50000" and
                                                // resultado 100000.0, which formatNumberInt then
                                                // displays. A double keeps balances of millions exact.
                                                Double resultado = Double.parseDouble(saldo_actual_g) - Double.parseDouble(value);
                                                // Double.toString gives text such as "100000.0", and
                                                // formatNumberInt turns that into the displayed
                                                // integer form.
                                                b_base_seg.setText("" + Utilidades.formatNumberInt(Double.toString(resultado)));
                                            }
                                        }
                                    }
                                });

                                // The dialog appears only after its fields hold values, and the
                                // progress dialog is hidden right after it.
                                dialogBase.show();
                                hideDialog();
                            } else {
                                MyDynamicToast.informationMessage(ActivityCaja.this, response.getString("mensaje"));
                                hideDialog();
                            }
                        } catch (JSONException err) {
                            err.printStackTrace();
                            hideDialog();
                            Log.i("Ver", "Error " + err.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("Websocket", "Error " + error.getMessage());
                        hideDialog();
                    }
                }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        // Añadir el request a la cola
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Posts the balance, exit base and safe base for today. On estado 1 the base dialog is
     * dismissed and a confirmation prompt shown. On any other outcome the base dialog stays open
     * with its values, so the user can press register again.
     */
    private void ingresarBase(String saldo, String base, String segura, final Dialog dialogBase) {
        showDialog();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("id_usuario", session.getIdUser());
            jsonBody.put("fecha_caja", Utilidades.diaActual());
            // saldo is saldo_actual_g. Both branches that show the base dialog either set it or
            // already had it set, so it is non-null by the time the button can be pressed.
            jsonBody.put("saldo_actual", saldo);
            jsonBody.put("valor_sale", base);
            jsonBody.put("valor_home", segura);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                AppConfig.URL_REG_BASE,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int estado = response.getInt("estado");
                            if (estado == 1) {
                                // The base dialog is closed before the confirmation prompt opens,
                                // so the prompt is not layered over it.
                                dialogBase.dismiss();
                                new PromptDialog(ActivityCaja.this)
                                        .setDialogType(3)
                                        .setAnimationEnable(true)
                                        .setTitleText("Información registrada.")
                                        .setContentText("La información se registro con exito.")
                                        .setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                                            @Override
                                            public void onClick(PromptDialog dialog) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                                hideDialog();
                            } else {
                                MyDynamicToast.informationMessage(ActivityCaja.this, response.getString("mensaje"));
                                hideDialog();
                            }
                        } catch (JSONException err) {
                            err.printStackTrace();
                            hideDialog();
                            Log.i("Ver", "Error " + err.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("Websocket", "Error " + error.getMessage());
                        hideDialog();
                    }
                }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        // Añadir el request a la cola
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void debidoCobrar(final String total) {
        dateCaja.getYear();
        dateCaja.getMonth();
        dateCaja.getDayOfMonth();

        JSONObject jsonBody = new JSONObject();
        // Asks for the total due today for this user and date, and fills only the "cobrar hoy"
        // label.
        try {
            jsonBody.put("id_usuario", session.getIdUser());
            jsonBody.put("fecha_dia", Utilidades.diaActual());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Construyendo  el request JSON
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                AppConfig.URL_DEBIDO_COBRAR,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int estado = response.getInt("estado");
                            if (estado == 1) {
                                // Unlike the caja response, "datos" here is a single object rather
                                // than an array, so getJSONObject is used.
                                JSONObject jsonObject = response.getJSONObject("datos");
                                c_cobrar_hoy.setText(Utilidades.formatNumber(jsonObject.getString("total")));
                                hideDialog();
                            } else {
                                MyDynamicToast.informationMessage(ActivityCaja.this, response.getString("mensaje"));
                                hideDialog();
                            }
                        } catch (JSONException err) {
                            err.printStackTrace();
                            hideDialog();
                            Log.i("Ver", "Error " + err.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("Websocket", "Error " + error.getMessage());
                        hideDialog();
                    }
                }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        // Añadir el request a la cola
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Bloqueo de usuario
     */
    private void bloqueoUsuario() {

        // The body carries only the user id. Both branches show the server's "mensaje", so the
        // user sees the server's own wording whether or not the block succeeded.
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("id_usuario", session.getIdUser());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Construyendo  el request JSON
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                AppConfig.URL_BLOQUEO_USUARIO,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int estado = response.getInt("estado");
                            if (estado == 1) {
                                MyDynamicToast.informationMessage(ActivityCaja.this, response.getString("mensaje"));
                            } else {
                                MyDynamicToast.informationMessage(ActivityCaja.this, response.getString("mensaje"));
                                hideDialog();
                            }
                        } catch (JSONException err) {
                            err.printStackTrace();
                            hideDialog();
                            Log.i("Ver", "Error " + err.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("Websocket", "Error " + error.getMessage());
                        hideDialog();
                    }
                }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        // Añadir el request a la cola
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    /**
     * Draws a single page. A coloured header band holds the caja date, and seven light-grey rows
     * follow, one per summary label. Each row copies the current TextView text, so the PDF shows
     * formatted figures exactly as displayed.
     */
    private void createPdf(String sometext) {
        // create a new document
        PdfDocument document = new PdfDocument();
        // create a page info with attributes
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(350, 600, 1).create();
        // create a new page from the PageInfo
        PdfDocument.Page page = document.startPage(pageInfo);

        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();

        // The divider colour is used as the row background, and black text is drawn on top of it.
        int lightGray = ContextCompat.getColor(getApplicationContext(), R.color.divider);
        paint.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary));
        // The header band spans y 15 to 40. drawText takes the baseline as its y, so the date at y
        // 30 sits inside the band.
        canvas.drawRect(20, 15, 300, 40, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(fecha_caja_m.getText().toString(), 30, 30, paint);

        paint.setColor(lightGray);
        // Each row is a 25-point band with the next one starting 35 points lower, for example 50
        // to 75, then 85 to 110. The label and value are drawn 15 below the band's top, with the
        // label at x 30 and the value at x 220.
        canvas.drawRect(20, 50, 300, 75, paint);
        paint.setColor(Color.BLACK);
        String saldo_anterior = c_saldo_anterior.getText().toString();
        canvas.drawText("SALDO ANTERIOR:", 30, 65, paint);
        canvas.drawText(saldo_anterior, 220, 65, paint);

        paint.setColor(lightGray);
        canvas.drawRect(20, 85, 300, 110, paint);
        paint.setColor(Color.BLACK);
        String recibido = c_recibido.getText().toString();
        canvas.drawText("TOTAL RECIBIDO:", 30, 100, paint);
        canvas.drawText(recibido, 220, 100, paint);

        paint.setColor(lightGray);
        canvas.drawRect(20, 120, 300, 145, paint);
        paint.setColor(Color.BLACK);
        String cobros = c_total_cobros.getText().toString();
        canvas.drawText("TOTAL COBROS:", 30, 135, paint);
        canvas.drawText(cobros, 220, 135, paint);

        paint.setColor(lightGray);
        canvas.drawRect(20, 155, 300, 180, paint);
        paint.setColor(Color.BLACK);
        String prestamos = c_total_prestamos.getText().toString();
        canvas.drawText("TOTAL PRESTAMOS:", 30, 170, paint);
        canvas.drawText(prestamos, 220, 170, paint);

        paint.setColor(lightGray);
        canvas.drawRect(20, 190, 300, 215, paint);
        paint.setColor(Color.BLACK);
        String gastos = c_total_gastos.getText().toString();
        canvas.drawText("TOTAL GASTOS:", 30, 205, paint);
        canvas.drawText(gastos, 220, 205, paint);

        paint.setColor(lightGray);
        canvas.drawRect(20, 225, 300, 250, paint);
        paint.setColor(Color.BLACK);
        String entregado = c_total_entregado.getText().toString();
        canvas.drawText("TOTAL ENTREGADO:", 30, 240, paint);
        canvas.drawText(entregado, 220, 240, paint);

        paint.setColor(lightGray);
        canvas.drawRect(20, 260, 300, 285, paint);
        paint.setColor(Color.BLACK);
        String actual = c_saldo_actual.getText().toString();
        canvas.drawText("SALDO ACTUAL:", 30, 275, paint);
        canvas.drawText(actual, 220, 275, paint);


        // finish the page
        document.finishPage(page);

        // write the document content
        String directory_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/";
        // The file goes to the public Download folder under external storage, which is created
        // when absent. Writing there relies on the storage permission requested in onCreate.
        File file = new File(directory_path);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The file name is fixed, so each closing overwrites the previous PDF. The page was
        // finished above, which PdfDocument requires before writeTo.
        String targetPdf = directory_path + "caja_ottimo_movil.pdf";
        File filePath = new File(targetPdf);
        // Try-with-resources closes the stream whether writing succeeds or throws. An IOException
        // is reported with a toast, and execution still reaches document.close() below.
        try (FileOutputStream salida = new FileOutputStream(filePath)) {
            document.writeTo(salida);
            Toast.makeText(this, "Documento guardado exitosamente", Toast.LENGTH_LONG).show();
            Intent share = new Intent(Intent.ACTION_SEND);
            if(filePath.exists()) {
                share.setType("application/pdf");
                // FileProvider turns the file into a content URI. It throws
                // IllegalArgumentException if no provider with this authority has a configured
                // path that covers the Download folder.
                Uri uri= FileProvider.getUriForFile(this,"com.pellaria.app.provider",filePath);
                share.putExtra(Intent.EXTRA_STREAM,uri);
                share.putExtra(Intent.EXTRA_SUBJECT,"Sharing File...");
                share.putExtra(Intent.EXTRA_TEXT,"Sharing File...");
                // A chooser is shown so the user picks which app receives the PDF.
                startActivity(Intent.createChooser(share,"Share File"));
            }
        } catch (IOException e) {
            Log.e("main", "error " + e.toString());
            Toast.makeText(this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();
        }
        // close the document
        document.close();
    }
}
