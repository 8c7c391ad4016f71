/*
 * Asks the server once, on creation, for the total the logged-in user is due to collect today, and
 * shows it formatted in the d_debido_cobrar field. The user id comes from the SessionManager
 * preferences written at login, and the request body pairs it with today's date from Utilidades.
 */
package com.pellaria.movil;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.desai.vatsal.mydynamictoast.MyDynamicToast;
import com.pellaria.movil.app.AppConfig;
import com.pellaria.movil.app.AppController;
import com.pellaria.movil.helper.SessionManager;
import com.pellaria.movil.helper.Utilidades;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the day's "debido cobrar": the total of today's cuotas due for the user.
 */
public class DatosDia extends AppCompatActivity {

    /**
     * Keeps its layout text when offline, on a request error, or when the server answers with an
     * estado other than 1.
     */
    private TextView debidoCobrar;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datos_dia);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Debido Cobrar");

        // Constructing SessionManager sets its static preferences, which getIdUser reads below.
        session = new SessionManager(getApplicationContext());
        debidoCobrar = (TextView) findViewById(R.id.d_debido_cobrar);

        if (Utilidades.isOnline(getApplicationContext())) {
            consultarDebidoCobrar();
        } else {
            MyDynamicToast.informationMessage(getApplicationContext(), "No hay conexión a Internet");
        }
    }

    private void consultarDebidoCobrar() {
        JSONObject jsonBody = new JSONObject();
        try {
            // An empty string is sent when no user id is stored, since getIdUser defaults to it.
            jsonBody.put("id_usuario", session.getIdUser());
            jsonBody.put("fecha_dia", Utilidades.diaActual());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A POST with the JSON body built above. The reply must hold estado and, when estado is 1,
        // a datos object with total.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_DEBIDO_COBRAR, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("estado") == 1) {
                                // total is read as a string and passed through
                                // Utilidades.formatNumber before display.
                                debidoCobrar.setText(Utilidades.formatNumber(response.getJSONObject("datos").getString("total")));
                            } else {
                                // A non-1 estado shows the server's mensaje. A malformed reply is
                                // only logged, with no message to the user.
                                MyDynamicToast.informationMessage(DatosDia.this, response.getString("mensaje"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures alike show this message. Unlike the payment request,
                // no retry policy is set, so the queue's default applies.
                MyDynamicToast.errorMessage(DatosDia.this, "Sin conexión");
            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(req);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
