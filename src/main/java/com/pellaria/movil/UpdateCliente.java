/*
 * Lets the user edit one client's two addresses and two phone numbers. onCreate reads the client
 * id from the intent, and getCliente loads the record with a GET. It fills the fields, splits each
 * phone into a two-character prefix and the rest, and keeps the prefixes, name and identification
 * in fields for later. The update button stays disabled until that load succeeds. A tap then
 * requires the first address and phone, and actualizarCliente sends a PUT with the prefixes joined
 * back on. Both requests carry the Autorizacion header and go through AppController's queue.
 */
package com.pellaria.movil;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCliente extends AppCompatActivity {
    private Button btnUpdate;
    private EditText c_direccion,c_direccion2,c_telefono,c_telefono2,c_num_cuota;
    private ProgressDialog pDialog;
    private SessionManager session;
    public Menu menu;
    public String NOMBRE_CLIENTE_G;
    /**
     * Filled from the loaded record's identification and sent back unchanged as "cedula" in the
     * update.
     */
    public String CEDULA_CLIENTE_G;
    public String ID_CLIENTE_G;
    /**
     * First two characters of the loaded telefono, prepended again on save; e.g. "3001234567"
     * gives prefix "30" and the field shows "01234567".
     */
    public String PREFIJO;
    /**
     * Prefix for telefono2; when telefono2 has two or fewer characters (for example empty), it
     * falls back to PREFIJO.
     */
    public String PREFIJO2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cliente_update);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Actualizar datos");

        //Preferencias
        session = new SessionManager(getApplicationContext());

        // ProgressDialog
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        // The starting intent must carry extras with "id_cliente"; getExtras() returns null when
        // there are none, and this line would then throw.
        ID_CLIENTE_G = getIntent().getExtras().getString("id_cliente");

        btnUpdate = (Button) findViewById(R.id.btnUpdate);
        // Enabled once the client is loaded, so no update is sent without its name, cedula and prefixes.
        btnUpdate.setEnabled(false);
        c_direccion = (EditText) findViewById(R.id.p_direccion);
        c_direccion2 = (EditText) findViewById(R.id.p_direccion2);
        c_telefono = (EditText) findViewById(R.id.p_telefono);
        c_telefono2 = (EditText) findViewById(R.id.p_telefono2);

        // The client is only requested when a connection is active; otherwise the button stays
        // disabled and nothing can be saved.
        if(isOnline(getApplicationContext())){
            getCliente(ID_CLIENTE_G);
        }else{
            MyDynamicToast.informationMessage(getApplicationContext(),"No hay conexión a Internet");
            hideDialog();
        }

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String direccion = c_direccion.getText().toString().trim();
                String direccion2 = c_direccion2.getText().toString().trim();
                String telefono = c_telefono.getText().toString().trim();
                String telefono2 = c_telefono2.getText().toString().trim();

                // Only the first address and first phone are required; the second ones may be
                // empty.
                if (!direccion.isEmpty() && !telefono.isEmpty()) {
                    actualizarCliente(direccion,telefono,direccion2,telefono2);
                } else {
                    MyDynamicToast.informationMessage(UpdateCliente.this,"Ingrese todos los campos");

                }
            }
        });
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


    private void getCliente(String id_cliente) {
        // The client id is appended directly to the base URL.
        JsonObjectRequest jsonObj = new JsonObjectRequest(Request.Method.GET, AppConfig.URL_GET_CLIENTE+id_cliente, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // estado 1 means the request succeeded; any other value shows the server's
                    // "mensaje".
                    int estado = response.getInt("estado");
                    if (estado == 1) {
                        JSONArray cuentas = response.getJSONArray("datos");

                        Log.i("Ver error", "Ver "+cuentas.toString());
                        JSONObject c = null;
                        // Only the first element of "datos" is used; an empty array leaves the
                        // button disabled.
                        if (cuentas.length() > 0) {
                            c = cuentas.getJSONObject(0);
                            c_direccion.setText(c.getString("direccion"));
                            c_direccion2.setText(c.getString("direccion2"));
                            String telefono = c.getString("telefono");
                            String telefono2 = c.getString("telefono2");
                            // Values longer than two characters are split after the second
                            // character; shorter ones are used whole as the prefix.
                            String prefijo = telefono.length() > 2 ? telefono.substring(0,2) : telefono;
                            PREFIJO = prefijo;
                            PREFIJO2 = telefono2.length() > 2 ? telefono2.substring(0,2) : prefijo;
                            // The field shows the number without its prefix; e.g. "3101112233"
                            // shows "01112233".
                            String celular = telefono.length() > 2 ? telefono.substring(2) : telefono;
                            String celular2 = telefono2.length() > 2 ? telefono2.substring(2) : telefono2;
                            c_telefono.setText(celular);
                            c_telefono2.setText(celular2);
                            NOMBRE_CLIENTE_G = c.getString("nombre");
                            CEDULA_CLIENTE_G = c.getString("identificacion");
                            // Saving becomes possible only here, after the name, identification
                            // and prefixes have been set.
                            btnUpdate.setEnabled(true);
                        }else{
                            MyDynamicToast.informationMessage(getApplicationContext(),"Sin saldo por cobrar");
                        }

                    }else{
                        MyDynamicToast.informationMessage(getApplicationContext(),response.getString("mensaje"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed load is only logged; the form stays empty and the button stays
                // disabled.
                Log.i("ERROR","Error "+error.getMessage());
                hideDialog();
            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map params = new HashMap();
                // The server expects this custom header on every request from this screen.
                params.put("Autorizacion",AppConfig.Autorizacion);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonObj);
    }

    /**
     * Builds the JSON body from the edited fields plus the values kept from getCliente, and shows
     * the progress dialog until a response or error arrives.
     */
    private void actualizarCliente(final String direccion, final String p_numero, final String direccion2, final String p_numero2) {
        pDialog.setMessage("Registrando ...");

        showDialog();
        JSONObject js = new JSONObject();
        try {
            js.put("direccion", direccion);
            // Rejoins the prefix, e.g. PREFIJO "30" with "01234567" sends "3001234567".
            js.put("telefono", PREFIJO+p_numero);
            js.put("direccion2", direccion2);
            // An empty second phone is sent as an empty string rather than as the prefix alone.
            js.put("telefono2", p_numero2.isEmpty() ? "" : PREFIJO2+p_numero2);
            js.put("cedula", CEDULA_CLIENTE_G);
            js.put("nombre",NOMBRE_CLIENTE_G);
        } catch(JSONException e){
            e.printStackTrace();
        }

        Log.e("aut", js.toString());

        // PUT to the update URL with the client id appended, carrying the body built above.
        JsonObjectRequest jsonObj = new JsonObjectRequest(Request.Method.PUT, AppConfig.URL_UPDATE_CLIENTE+ID_CLIENTE_G, js, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // Dismissed first, so every outcome below leaves the dialog closed.
                hideDialog();
                try {
                    int estado = response.getInt("estado");
                    if (estado == 1) {
                        // The fields keep the saved values, so the user can keep editing.
                        MyDynamicToast.successMessage(UpdateCliente.this,"Datos actualizados");
                    } else {
                        MyDynamicToast.errorMessage(UpdateCliente.this, response.getString("mensaje"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MyDynamicToast.errorMessage(UpdateCliente.this,"Intentelo nuevamente"+e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                MyDynamicToast.errorMessage(UpdateCliente.this,error.getMessage());
                hideDialog();
            }
        }) {

            /**
             * Passing some request headers
             *
             * */
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map params = new HashMap();
                params.put("Autorizacion",AppConfig.Autorizacion);
                return params;
            }

        };
        AppController.getInstance().addToRequestQueue(jsonObj);
    }

    /**
     * The check keeps repeated calls from showing the dialog twice.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }
    /**
     * Safe to call when the dialog was never shown, as on the offline path.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * True only when there is an active network that is both available and connected;
     * getActiveNetworkInfo returns null when there is none.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isAvailable() && netInfo.isConnected());
    }
}
