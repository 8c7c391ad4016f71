/*
 * Checks that both fields are filled and the device is online, then posts the credentials. On
 * estado 1 it records the login flag and user id in SessionManager and opens list_Prestamos with
 * the route's id, name and user. Any other estado shows the server's mensaje and leaves the form
 * for another try. The activity finishes itself after a successful login, so going back from the
 * loan list does not return to it.
 */
package com.pellaria.movil;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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
 * Logs the collector in and opens the route's loan list.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText inputUsuario, inputClave;
    private ProgressDialog pDialog;
    /**
     * Creating it in onCreate sets the static preferences that setLogin and setIdUser write
     * through.
     */
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Iniciar Sesion");

        inputUsuario = (EditText) findViewById(R.id.usuario);
        inputClave = (EditText) findViewById(R.id.password);
        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        session = new SessionManager(getApplicationContext());

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed, so a password with leading or trailing spaces is sent
                // without them.
                String usuario = inputUsuario.getText().toString().trim();
                String clave = inputClave.getText().toString().trim();

                // An empty user or password stops here with a prompt, before any connectivity
                // check.
                if (!usuario.isEmpty() && !clave.isEmpty()) {
                    if (Utilidades.isOnline(getApplicationContext())) {
                        checkLogin(usuario, clave);
                    } else {
                        MyDynamicToast.informationMessage(getApplicationContext(), "No hay conexión a Internet");
                    }
                } else {
                    MyDynamicToast.informationMessage(LoginActivity.this, "Ingrese todos los campos");
                }
            }
        });
    }

    private void checkLogin(final String usuario, final String clave) {
        // The message is set here because the dialog is built without one.
        pDialog.setMessage("Ingresando ...");
        showDialog();

        JSONObject js = new JSONObject();
        try {
            js.put("usuario", usuario);
            // The credentials travel in the JSON body of the POST, not in the URL.
            js.put("clave", clave);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObj = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_LOGIN, js, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Hidden first, so every outcome below ends without the spinner.
                hideDialog();
                try {
                    if (response.getInt("estado") == 1) {
                        JSONObject datos = response.getJSONObject("datos");
                        // The session is written before navigation, and SessionManager's commit
                        // stores each value synchronously.
                        session.setLogin(true);
                        session.setIdUser(datos.getString("id_usuario"));

                        Intent intent = new Intent(LoginActivity.this, list_Prestamos.class);
                        Bundle info = new Bundle();
                        // datos must hold id_ruta, nombre_ruta and id_usuario. A missing key
                        // throws after the session is already marked logged in, and the catch
                        // below then shows the retry message.
                        info.putString("id_ruta", datos.getString("id_ruta"));
                        info.putString("name_ruta", datos.getString("nombre_ruta"));
                        // The user id goes both to the session and, as id_user_ruta, to the next
                        // screen.
                        info.putString("id_user_ruta", datos.getString("id_usuario"));
                        intent.putExtras(info);
                        startActivity(intent);
                        finish();
                    } else {
                        MyDynamicToast.errorMessage(LoginActivity.this, response.getString("mensaje"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The exception's message is appended directly after the text, with no
                    // separator.
                    MyDynamicToast.errorMessage(LoginActivity.this, "Intentelo nuevamente" + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error, including an HTTP error status, shows this same message.
                MyDynamicToast.errorMessage(LoginActivity.this, "Sin conexión");
                hideDialog();
            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map params = new HashMap();
                params.put("Autorizacion", AppConfig.Autorizacion);
                return params;
            }
        };
        // Sent through the shared queue with its default retry policy, unlike the payment request.
        AppController.getInstance().addToRequestQueue(jsonObj);
    }

    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
