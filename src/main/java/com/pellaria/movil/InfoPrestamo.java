/*
 * Displays a loan's client, total and balance from the launching intent's extras and posts a
 * payment amount for that loan. The amount field regroups digits with thousands commas as they are
 * typed, and the button strips the commas before sending. The server's estado decides the outcome.
 * 1 returns RESULT_OK to the caller, 19 and 18 raise dialogs for a wrong device date and a blocked
 * user (the latter clearing the session and going to LoginActivity), and any other value shows the
 * server's message. An update-client button appears only when the intent carries id_cliente.
 */
package com.pellaria.movil;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.refactor.lib.colordialog.PromptDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.desai.vatsal.mydynamictoast.MyDynamicToast;
import com.pellaria.movil.app.AppConfig;
import com.pellaria.movil.app.AppController;
import com.pellaria.movil.helper.NumberTextWatcherForThousand;
import com.pellaria.movil.helper.SessionManager;
import com.pellaria.movil.helper.Utilidades;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one loan and registers a payment (abono) on it. On success it returns RESULT_OK with the
 * paid loan's "id_prestamo", which list_Prestamos and CobrosHoy use to mark the loan paid.
 */
public class InfoPrestamo extends AppCompatActivity {

    /**
     * Its text carries the commas inserted by NumberTextWatcherForThousand, so it must be stripped
     * before use.
     */
    private EditText inputAbono;
    private ProgressDialog pDialog;
    /**
     * Constructing it sets the static preferences that deletePreferences clears on a blocked-user
     * reply.
     */
    private SessionManager session;
    public String ID_PRESTAMO_G;
    public String ID_CLIENTE_G;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_prestamo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Registrar Pago");

        session = new SessionManager(getApplicationContext());
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        Bundle extras = getIntent().getExtras();
        // id_prestamo is sent with the payment and echoed back in the result. id_cliente may be
        // absent, which leaves ID_CLIENTE_G null.
        ID_PRESTAMO_G = extras.getString("id_prestamo");
        ID_CLIENTE_G = extras.getString("id_cliente");

        ((TextView) findViewById(R.id.i_nombre_cliente)).setText(extras.getString("nombre_cliente"));
        ((TextView) findViewById(R.id.i_total_prestamo)).setText("TOTAL: " + Utilidades.formatNumber(extras.getString("total_prestamo")));
        ((TextView) findViewById(R.id.i_saldo_prestamo)).setText("SALDO: " + Utilidades.formatNumber(extras.getString("saldo_prestamo")));

        inputAbono = (EditText) findViewById(R.id.i_valor_abono);
        inputAbono.addTextChangedListener(new NumberTextWatcherForThousand(inputAbono));

        Button btnAbono = (Button) findViewById(R.id.btnAbono);
        btnAbono.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the grouping commas, so "1,500,000" is sent as "1500000". A field
                // holding only spaces becomes empty after trim and is refused below.
                String valor = inputAbono.getText().toString().trim().replaceAll("\\,", "");
                if (!valor.isEmpty()) {
                    if (Utilidades.isOnline(getApplicationContext())) {
                        registrarPago(valor);
                    } else {
                        MyDynamicToast.informationMessage(getApplicationContext(), "No hay conexión a Internet");
                    }
                } else {
                    MyDynamicToast.informationMessage(InfoPrestamo.this, "Ingrese todos los campos");
                }
            }
        });

        // Only list_Prestamos passes the client, and only then can the client's data be updated.
        if (ID_CLIENTE_G != null) {
            Button btnActualizar = (Button) findViewById(R.id.btnActualizarCliente);
            btnActualizar.setVisibility(View.VISIBLE);
            btnActualizar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(InfoPrestamo.this, UpdateCliente.class);
                    intent.putExtra("id_cliente", ID_CLIENTE_G);
                    // This screen stays open under UpdateCliente, so returning comes back to the
                    // payment form.
                    startActivity(intent);
                }
            });
        }
    }

    private void registrarPago(final String valor) {
        // The message is set per call because the dialog is created without one.
        pDialog.setMessage("Registrando ...");
        showDialog();

        JSONObject js = new JSONObject();
        try {
            js.put("id_prestamo", ID_PRESTAMO_G);
            js.put("valor_pago", valor);
            js.put("id_usuario", session.getIdUser());
            // The device's own date and time go with the payment, which is why the prompt for
            // estado 19 asks the user to check the device date.
            js.put("fecha_hora", Utilidades.dateTimeActual());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObj = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_REG_PAGO, js, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Dismissed before any branch, so every outcome, including a malformed reply, ends
                // with the spinner gone.
                hideDialog();
                try {
                    int estado = response.getInt("estado");
                    if (estado == 1) {
                        MyDynamicToast.successMessage(InfoPrestamo.this, "Pago registrado");
                        Intent data = new Intent();
                        data.putExtra("id_prestamo", ID_PRESTAMO_G);
                        // RESULT_OK is set only on estado 1. Every other path leaves the screen
                        // open, so the caller gets a cancelled result if the user backs out
                        // instead.
                        setResult(RESULT_OK, data);
                        finish();
                    } else if (estado == 19) {
                        // The estado 19 prompt only closes itself, leaving the amount filled in
                        // for another attempt.
                        new PromptDialog(InfoPrestamo.this)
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
                    } else if (estado == 18) {
                        new PromptDialog(InfoPrestamo.this)
                                .setDialogType(4)
                                .setAnimationEnable(true)
                                .setTitleText("Usuario Bloqueado")
                                .setContentText("Por favor contacte el administrador")
                                .setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                                    @Override
                                    public void onClick(PromptDialog dialog) {
                                        dialog.dismiss();
                                        // Clears every stored preference, the login flag and user
                                        // id included, before sending the user back to log in.
                                        SessionManager.deletePreferences();
                                        startActivity(new Intent(InfoPrestamo.this, LoginActivity.class));
                                        // This screen is finished, so going back from the login
                                        // screen does not return here.
                                        finish();
                                    }
                                }).show();
                    } else {
                        MyDynamicToast.errorMessage(InfoPrestamo.this, response.getString("mensaje"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The exception's message is appended directly after the text, with no
                    // separator.
                    MyDynamicToast.errorMessage(InfoPrestamo.this, "Intentelo nuevamente" + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // With retries disabled below, a failed attempt is not resent on its own; the user
                // has to press the button again.
                MyDynamicToast.errorMessage(InfoPrestamo.this, "Sin conexión");
                hideDialog();
            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                // Only the authorization header is added; JsonObjectRequest supplies the JSON
                // content type itself.
                Map params = new HashMap();
                params.put("Autorizacion", AppConfig.Autorizacion);
                return params;
            }
        };

        // No retries: a repeated POST could register the payment twice
        jsonObj.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // addToRequestQueue2 adds to the same shared queue as addToRequestQueue. The no-retry
        // policy set above is what differs.
        AppController.getInstance().addToRequestQueue2(jsonObj);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow closes the screen without setting a result.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The isShowing guard makes a repeated call do nothing.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * The isShowing guard makes a dismiss on a hidden dialog do nothing.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
