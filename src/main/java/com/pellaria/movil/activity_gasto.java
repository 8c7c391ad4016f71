/*
 * Records an expense entered as an amount and a concept. The amount field formats thousands as the
 * user types, and its commas are removed before sending. After checking that both fields are
 * filled and a connection is active, registrarGasto POSTs the amount, the concept, the session's
 * user id and a timestamp from Utilidades. A progress dialog covers the request. On estado 1 the
 * fields are cleared, estado 19 asks the user to check the device date, and other values show the
 * server's message. Retries are turned off and the request goes through addToRequestQueue2.
 */
package com.pellaria.movil;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

public class activity_gasto extends AppCompatActivity {

    private EditText inputValorG;
    private EditText concepto;
    private Button btnRegisterG;
    private ProgressDialog pDialog;
    /**
     * Supplies the user id that is sent with each expense.
     */
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gasto);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Registrar Gasto");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inputValorG = (EditText) findViewById(R.id.valor_gasto);
        //Formateo de entradas
        inputValorG.addTextChangedListener(new NumberTextWatcherForThousand(inputValorG));

        concepto = (EditText) findViewById(R.id.concepto);
        btnRegisterG = (Button) findViewById(R.id.btnRegisterGasto);
        session = new SessionManager(getApplicationContext());

        // ProgressDialog
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        btnRegisterG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the commas added by the watcher, e.g. "1,250,000" becomes "1250000".
                String valorG = inputValorG.getText().toString().trim()
                        .replaceAll("\\,", "");
                String conceptoG = concepto
                        .getText().toString().trim();

                // Empty fields are rejected before the connection is checked, so no request is
                // built for incomplete input.
                if (!valorG.isEmpty() && !conceptoG.isEmpty()) {
                    if(Utilidades.isOnline(getApplicationContext())){
                        registrarGasto(valorG, conceptoG);
                    }else{
                        MyDynamicToast.informationMessage(getApplicationContext(),"No hay conexión a Internet");
                        hideDialog();
                    }
                } else {
                    MyDynamicToast.informationMessage(activity_gasto.this,"Ingrese todos los campos");

                }
            }
        });



    }

    /**
     * Builds the expense body and sends it; the progress dialog stays up until a response or error
     * arrives.
     */
    private void registrarGasto(final String valorGasto, final String conceptoGasto) {
        pDialog.setMessage("Consultando ...");

        showDialog();
        JSONObject js = new JSONObject();
        try {
            // The amount is sent as the digit string, not as a JSON number.
            js.put("valor",valorGasto);
            js.put("concepto",conceptoGasto);
            js.put("id_usuario",session.getIdUser());
            // The timestamp comes from Utilidades.dateTimeActual() at the moment of sending.
            js.put("fecha_hora",Utilidades.dateTimeActual());
        } catch(JSONException e){
            e.printStackTrace();
        }

        JsonObjectRequest jsonObj = new JsonObjectRequest(Request.Method.POST, AppConfig.NUEVO_GASTO, js, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Dismissed before parsing, so every branch below leaves the dialog closed.
                hideDialog();
                try {
                    int estado = response.getInt("estado");

                    if (estado == 1) {
                        MyDynamicToast.successMessage(activity_gasto.this,"Gasto registrado");
                        // Clearing the form after success readies it for the next expense.
                        inputValorG.setText("");
                        concepto.setText("");
                    } else if (estado == 19) {
                        new PromptDialog(activity_gasto.this)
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
                    } else {
                        MyDynamicToast.errorMessage(activity_gasto.this, response.getString("mensaje"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MyDynamicToast.errorMessage(activity_gasto.this,"Intentelo nuevamente"+e.getMessage());
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley error is reported as "Sin conexión", whatever its cause.
                MyDynamicToast.errorMessage(activity_gasto.this,"Sin conexión");
                hideDialog();
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map params = new HashMap();
                params.put("Autorizacion",AppConfig.Autorizacion);
                return params;
            }
        };

        // No retries: a repeated POST could register the expense twice
        jsonObj.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue2(jsonObj);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes the screen.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The check keeps repeated calls from showing the dialog twice.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Safe to call when the dialog is not showing, as on the offline path.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
