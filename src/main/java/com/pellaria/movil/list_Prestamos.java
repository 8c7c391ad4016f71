/*
 * Shows a route's active loans as a searchable list, leaving out any loan already paid today, and
 * lets the user open, reposition or add loans. On start it fetches today's paid loans first, and
 * only that request's success callback fetches the route's loans, because the filter loops read
 * datacobrospagados. Route settings load into the session at the same time. The raw loan rows are
 * cached in dataclientesRuta so that a payment reported back from the detail screen can rebuild
 * the list locally, while a position change reloads it from the server. All requests go through
 * the shared Volley queue with the same authorization header, and whichever callback finishes or
 * fails closes the progress dialog.
 */
package com.pellaria.movil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its list state in fields that the network callbacks, the adapter and the result handler
 * all share. A static reference to the most recently created instance is stored for getInstance.
 */
public class list_Prestamos extends AppCompatActivity {
    /**
     * Request code given to startActivityForResult when a loan is opened; onActivityResult acts
     * only on results that carry this code.
     */
    public static final int INFO_PRESTAMO_REQUEST_CODE = 1;
    public CustomAdapterClientes cus;
    /**
     * Array of the kept rows, filled alongside arraylist on each rebuild and sized by a first
     * counting pass over the data.
     */
    ObjectClientes[] ObjectItemData = null;
    public ListView listClientes;
    private ProgressDialog pDialog;
    /**
     * Rows currently behind the list. The adapter holds this same list object, and the search
     * filter clears and refills it, so click handlers can index it with the on-screen position.
     */
    ArrayList<ObjectClientes> arraylist = new ArrayList<ObjectClientes>();
    private SessionManager session;
    public Menu menu;
    /**
     * Set in onCreate, so it points to the last created instance and is returned by getInstance.
     */
    static list_Prestamos activityCl;
    public EditText editsearch;
    /**
     * dataclientesRuta caches the last route loan rows from the server for local rebuilds.
     * datacobrospagados lists today's paid loans, each needing an id_prestamo key, and grows
     * locally when a payment comes back from the detail screen.
     */
    public JSONArray dataclientesRuta, datacobrospagados;
    public String IdRuta;
    /**
     * Application context, used for connectivity checks and for the adapter's inflater.
     */
    public Context mContext;
    public String nombre_ruta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityCl = this;
        setContentView(R.layout.activity_list__clientes);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        session = new SessionManager(getApplicationContext());
        mContext = getApplicationContext();
        editsearch = (EditText) findViewById(R.id.ip_buscar);
        listClientes = (ListView) findViewById(R.id.listClientes);

        // The extras must carry id_ruta, name_ruta and id_user_ruta. getExtras returns null when
        // the intent has no bundle, so this screen has to be started with one.
        Bundle extras = getIntent().getExtras();
        IdRuta = extras.getString("id_ruta");
        nombre_ruta = extras.getString("name_ruta");
        // The route user id from the extras is stored now; infoRutaID overwrites it later if the
        // route data arrives.
        session.setIdUserRuta(extras.getString("id_user_ruta"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(extras.getString("name_ruta"));
        // The dialog cannot be cancelled, so it blocks the screen until a callback hides it during
        // the first load.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Consultando ...");
        showDialog();
        // cobrospagadoshoy calls listarClientes only on success, so the loan list is requested
        // after the paid set exists. infoRutaID runs on its own, and either request may finish
        // first.
        if (isOnline(getApplicationContext())) {

            cobrospagadoshoy(IdRuta);
            infoRutaID(IdRuta);

        } else {
            MyDynamicToast.informationMessage(getApplicationContext(), "No hay conexión a Internet");
            hideDialog();

        }
        // Long-pressing a row opens the context menu handled in onContextItemSelected.
        registerForContextMenu(listClientes);

        editsearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Lowercased with the default locale, the same way filter lowercases names, so the
                // search ignores case.
                String text = editsearch.getText().toString()
                        .toLowerCase(Locale.getDefault());
                // The adapter only exists once the list has been loaded
                if (cus != null) {
                    cus.filter(text);
                }
            }
        });


    }

    /**
     * Dispatches menu items by id, passing the route name and id to the screens that need them.
     * Every path ends by returning the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Logging out clears stored preferences and returns to the login screen.
            logoutUser();
            return true;
        }
        // Starts a new loan with posicion "0". This screen finishes, so going back does not return
        // here.
        if (id == R.id.newRg) {

            Intent intent = new Intent(list_Prestamos.this, NuevoPrestamo.class);
            Bundle info = new Bundle();
            info.putString("posicion", "0");
            info.putString("id_ruta", IdRuta);
            info.putString("name_ruta", nombre_ruta);
            intent.putExtras(info);
            startActivity(intent);
            finish();
        }
        if (id == R.id.loadAllCl) {

            Intent intent = new Intent(list_Prestamos.this, ClientesAnt.class);
            Bundle info = new Bundle();
            info.putString("name_ruta", nombre_ruta);
            info.putString("id_ruta", IdRuta);
            intent.putExtras(info);
            startActivity(intent);
            finish();
        }

        // Reopens this same activity for a fresh load without finishing the current one, so the
        // old instance stays on the back stack. Only the name and id extras are passed.
        if (id == R.id.loadAllPrestamos) {
            if (isOnline(mContext)) {

                Intent intent = new Intent(list_Prestamos.this, list_Prestamos.class);
                Bundle info = new Bundle();
                info.putString("name_ruta", nombre_ruta);
                info.putString("id_ruta", IdRuta);
                intent.putExtras(info);
                startActivity(intent);

            } else {
                MyDynamicToast.informationMessage(list_Prestamos.this, "Sin conexión a internet");
            }
        }
        if (id == R.id.loadPrestamosHoy) {
            if (isOnline(mContext)) {

                Intent intent = new Intent(list_Prestamos.this, PrestamosHoy.class);
                Bundle info = new Bundle();
                info.putString("name_ruta", nombre_ruta);
                info.putString("id_ruta", IdRuta);
                intent.putExtras(info);
                startActivity(intent);

            } else {
                MyDynamicToast.informationMessage(list_Prestamos.this, "Sin conexión a internet");
            }
        }
        if (id == R.id.loadPagosdeHoy) {
            if (isOnline(mContext)) {

                Intent intent = new Intent(list_Prestamos.this, PagosdelDia.class);
                Bundle info = new Bundle();
                info.putString("name_ruta", nombre_ruta);
                info.putString("id_ruta", IdRuta);
                intent.putExtras(info);
                startActivity(intent);

            } else {
                MyDynamicToast.informationMessage(list_Prestamos.this, "Sin conexión a internet");
            }
        }

        // The collections screen replaces this one, because this activity finishes after starting
        // it.
        if (id == R.id.loadCobrosHoy) {

            Intent intent = new Intent(list_Prestamos.this, CobrosHoy.class);
            Bundle info = new Bundle();
            info.putString("name_ruta", nombre_ruta);
            info.putString("id_ruta", IdRuta);
            intent.putExtras(info);
            startActivity(intent);
            finish();
        }
        if (id == R.id.loadCaja) {
            startActivity(new Intent(list_Prestamos.this, ActivityCaja.class));

        }

        if (id == R.id.loadLiquidacion) {
            startActivity(new Intent(list_Prestamos.this, ActivityCaja.class));

        }

        if (id == R.id.loadDebCobrar) {
            startActivity(new Intent(list_Prestamos.this, DatosDia.class));

        }
        if (id == R.id.loadGasto) {
            startActivity(new Intent(list_Prestamos.this, activity_gasto.class));

        }
        // The toolbar up arrow simply closes this screen.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept in a field so other code can reach its items later.
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Two items of the shared main menu are hidden on this screen.
        menu.findItem(R.id.loadCliente).setVisible(false);
        menu.findItem(R.id.menu_prestamo).setVisible(false);

        return true;

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_context, menu);
        // The shared context menu is reused with the newPrestamoAnt item hidden.
        menu.findItem(R.id.newPrestamoAnt).setVisible(false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // position is the row index as displayed. It matches arraylist even while a filter is
        // active, because the adapter shares that list.
        AdapterContextMenuInfo info2 = (AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();
        switch (id) {
            case R.id.newPrestamo:
                Intent intent = new Intent(list_Prestamos.this, NuevoPrestamo.class);
                Bundle info = new Bundle();
                // The new loan screen gets the long-pressed row's position, not the default "0"
                // used by the options menu.
                info.putString("posicion", arraylist.get(info2.position).posicion.toString());
                info.putString("id_ruta", IdRuta);
                info.putString("name_ruta", nombre_ruta);
                intent.putExtras(info);
                startActivity(intent);
                finish();
                return true;
            case R.id.updatePosicion:
                // Opens the reposition dialog with the row's current position and its loan id.
                showDialogPosition(arraylist.get(info2.position).posicion.toString(), arraylist.get(info2.position).id.toString());
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }


    private void logoutUser() {
        SessionManager.deletePreferences();
        session.setLogin(false);
        Intent intent = new Intent(list_Prestamos.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Reloads route loans from the server after a position change and applies the same paid-today
     * exclusion as listarClientes. It replaces the adapter but sets no click listener; the one
     * attached by listarClientes stays on the ListView across setAdapter.
     */
    private void listarClientesUpdatePos(String id_ruta) {
        JsonObjectRequest jObj = new JsonObjectRequest(Request.Method.GET, AppConfig.URL_CLIENTES_RUTA + id_ruta, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Check for error node in json
                            if (response.getInt("estado") == 1) {
                                // The previous array and cache are dropped before the new response
                                // replaces them.
                                ObjectItemData = null;
                                dataclientesRuta = null;
                                JSONArray datos = response.getJSONArray("datos");
                                dataclientesRuta = response.getJSONArray("datos");

                                int posi2 = 0;
                                // The first pass counts rows whose id appears in no id_prestamo of
                                // datacobrospagados. For example, 5 rows with 2 paid today give
                                // posi2 = 3, which becomes the array length.
                                for (int i = 0; i < datos.length(); i++) {

                                    JSONObject c = datos.getJSONObject(i);

                                    boolean accion = false;
                                    // accion ends true only if some paid entry matches, because
                                    // the loop breaks on a match and otherwise resets to false. An
                                    // empty paid list keeps every row.
                                    for (int j = 0; j < datacobrospagados.length(); j++) {

                                        JSONObject e = datacobrospagados.getJSONObject(j);

                                        if (e.getString("id_prestamo").equals(c.getString("id"))) {
                                            accion = true;
                                            break;
                                        } else {
                                            accion = false;
                                        }
                                    }
                                    if (!accion) {
                                        posi2++;
                                    }

                                }

                                Log.e("JSON TOTAL", " " + datos.length());
                                Log.e("JSON TOTAL LUEGO", " " + posi2);

                                // The second pass repeats the same test and fills both the array
                                // and arraylist with the kept rows, in server order.
                                ObjectItemData = new ObjectClientes[posi2];
                                arraylist.clear();
                                int posi = 0;
                                for (int i = 0; i < datos.length(); i++) {
                                    JSONObject c = datos.getJSONObject(i);
                                    boolean accion = false;

                                    for (int j = 0; j < datacobrospagados.length(); j++) {

                                        JSONObject e = datacobrospagados.getJSONObject(j);

                                        if (e.getString("id_prestamo").equals(c.getString("id"))) {
                                            accion = true;
                                            break;
                                        } else {
                                            accion = false;

                                        }

                                    }

                                    if (!accion) {
                                        // The constructor takes id_cliente before id, so the
                                        // arguments follow the constructor order, not the field
                                        // order. The status argument is always "false".
                                        ObjectItemData[posi] = new ObjectClientes(c.getString("nombre"),
                                                c.getString("id_cliente"), c.getString("id"), c.getString("posicion"),
                                                c.getString("direccion"), c.getString("telefono"), c.getString("valor_total"),
                                                c.getString("saldo_prestamo"), c.getString("tipo_prestamo"), "false", c.getString("dias_atraso"),
                                                c.getString("refinanciado"));

                                        // posi advances only for kept rows, so it stays within the
                                        // posi2 slots counted above.
                                        posi++;
                                        ObjectClientes aux = new ObjectClientes(c.getString("nombre"),
                                                c.getString("id_cliente"), c.getString("id"), c.getString("posicion"),
                                                c.getString("direccion"), c.getString("telefono"), c.getString("valor_total"),
                                                c.getString("saldo_prestamo"), c.getString("tipo_prestamo"), "false",
                                                c.getString("dias_atraso"), c.getString("refinanciado"));
                                        arraylist.add(aux);

                                    }
                                }

                                // Detaching first means the ListView drops the old adapter before
                                // a new one is built over the refreshed list.
                                listClientes.setAdapter(null);
                                cus = new CustomAdapterClientes(getApplicationContext(), arraylist);
                                listClientes.setAdapter(cus);
                                // Refresh;
                                cus.notifyDataSetChanged();
                                listClientes.invalidateViews();

                                hideDialog();

                            } else {
                                // A non-success estado shows the server's mensaje and leaves the
                                // current list as it was.
                                MyDynamicToast.informationMessage(getApplicationContext(), response.getString("mensaje"));
                                hideDialog();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideDialog();

                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Websocket", "Error " + error.getMessage());
                hideDialog();

            }
        }) {

            /**
             * Passing some request headers * */
            @Override
            public Map getHeaders() throws AuthFailureError {
                // Every request in this screen sends the Autorizacion header taken from AppConfig.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jObj);

    }

    /**
     * First load: fetches route loans, caches them, builds the visible list without paid-today
     * loans and attaches the row click handler. It must run after datacobrospagados is set, which
     * cobrospagadoshoy ensures by calling it from its success callback.
     */
    private void listarClientes(String id_ruta) {


        JsonObjectRequest jObj = new JsonObjectRequest(Request.Method.GET, AppConfig.URL_CLIENTES_RUTA + id_ruta, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Check for error node in json
                            if (response.getInt("estado") == 1) {

                                JSONArray datos = response.getJSONArray("datos");
                                // Cached so that listarClientesUpdate can rebuild the list after a
                                // payment without another request.
                                dataclientesRuta = response.getJSONArray("datos");
                                int posi2 = 0;

                                for (int i = 0; i < datos.length(); i++) {

                                    JSONObject c = datos.getJSONObject(i);

                                    boolean accion = false;
                                    for (int j = 0; j < datacobrospagados.length(); j++) {

                                        JSONObject e = datacobrospagados.getJSONObject(j);

                                        if (e.getString("id_prestamo").equals(c.getString("id"))) {
                                            accion = true;
                                            break;
                                        } else {
                                            accion = false;

                                        }
                                    }
                                    if (!accion) {
                                        posi2++;
                                    }

                                }

                                Log.e("JSON TOTAL", " " + datos.length());
                                Log.e("JSON TOTAL LUEGO", " " + posi2);

                                // Sized from the count pass, e.g. 3 slots when 3 of 5 rows are
                                // unpaid.
                                ObjectItemData = new ObjectClientes[posi2];
                                arraylist.clear();
                                int posi = 0;
                                for (int i = 0; i < datos.length(); i++) {
                                    JSONObject c = datos.getJSONObject(i);
                                    boolean accion = false;
                                    for (int j = 0; j < datacobrospagados.length(); j++) {

                                        JSONObject e = datacobrospagados.getJSONObject(j);

                                        if (e.getString("id_prestamo").equals(c.getString("id"))) {
                                            accion = true;
                                            break;
                                        } else {
                                            accion = false;
                                        }

                                    }

                                    if (!accion) {


                                        ObjectItemData[posi] = new ObjectClientes(c.getString("nombre"),
                                                c.getString("id_cliente"), c.getString("id"), c.getString("posicion"),
                                                c.getString("direccion"), c.getString("telefono"), c.getString("valor_total"),
                                                c.getString("saldo_prestamo"), c.getString("tipo_prestamo"), "false", c.getString("dias_atraso"),
                                                c.getString("refinanciado"));

                                        posi++;
                                        ObjectClientes aux = new ObjectClientes(c.getString("nombre"),
                                                c.getString("id_cliente"), c.getString("id"), c.getString("posicion"),
                                                c.getString("direccion"), c.getString("telefono"), c.getString("valor_total"),
                                                c.getString("saldo_prestamo"), c.getString("tipo_prestamo"), "false", c.getString("dias_atraso"),
                                                c.getString("refinanciado"));
                                        arraylist.add(aux);

                                    }
                                }

                                Log.e("JSON", "total " + ObjectItemData.length);
                                // The adapter wraps arraylist itself, which later filtering
                                // mutates in place.
                                cus = new CustomAdapterClientes(getApplicationContext(), arraylist);
                                listClientes.setAdapter(cus);
                                // The handler reads the row's values back from view tags set in
                                // getView, not from the row object. The only exception is
                                // posicion, which it reads from arraylist.
                                listClientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                                        TextView tVname = (TextView) view.findViewById(R.id.nombreCliente);
                                        TextView tVdir = (TextView) view.findViewById(R.id.dir_cliente_x);
                                        TextView tVphone = (TextView) view.findViewById(R.id.tel_cliente_x);
                                        TextView tVpos = (TextView) view.findViewById(R.id.pos_prestamo);
                                        TextView tVtype = (TextView) view.findViewById(R.id.tipo_prestamo_x);

                                        // Tags set in getView: the name view holds the loan id,
                                        // the address view the total, the phone view the balance,
                                        // and the position view the client id.
                                        String id_p = tVname.getTag().toString();
                                        String name = tVname.getText().toString();

                                        String tipo_vale = tVtype.getText().toString();

                                        // Rows whose type label reads exactly "Vale" cannot be
                                        // opened and only show a message.
                                        if (tipo_vale.equals("Vale")) {
                                            MyDynamicToast.informationMessage(list_Prestamos.this, "No puedes gestionar un Vale");
                                        } else {
                                            if (isOnline(mContext)) {
                                                Intent intent = new Intent(list_Prestamos.this, InfoPrestamo.class);

                                                Bundle info = new Bundle();
                                                // The tapped row's position is saved in the session
                                                // before the detail screen opens.
                                                session.setPrefPosicion(arraylist.get(position).posicion.toString());
                                                info.putString("nombre_cliente", name);
                                                info.putString("id_prestamo", id_p);
                                                info.putString("total_prestamo", tVdir.getTag().toString());
                                                info.putString("saldo_prestamo", tVphone.getTag().toString());
                                                info.putString("id_cliente", tVpos.getTag().toString());
                                                info.putString("id_ruta", IdRuta);
                                                intent.putExtras(info);
                                                // The result comes back in onActivityResult under
                                                // INFO_PRESTAMO_REQUEST_CODE, and may mark this loan
                                                // as paid.
                                                startActivityForResult(intent, INFO_PRESTAMO_REQUEST_CODE);
                                            } else {
                                                MyDynamicToast.informationMessage(list_Prestamos.this, "Sin conexión a internet");
                                            }

                                        }

                                    }
                                });

                                hideDialog();

                            } else {
                                MyDynamicToast.informationMessage(getApplicationContext(), response.getString("mensaje"));
                                hideDialog();

                            }
                        } catch (JSONException e) {
                            // A missing key in any row aborts the whole build here, and the list
                            // keeps whatever it showed before.
                            e.printStackTrace();
                            hideDialog();
                            Log.i("Websocket", "Error " + e.getMessage());

                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Websocket", "Error " + error.getMessage());
                hideDialog();

            }
        }) {

            /**
             * Passing some request headers * */
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jObj);

    }


    /**
     * Rebuilds the list locally from dataclientesRuta against the current datacobrospagados, with
     * no network call. Both arrays must already be set, which holds after a successful first load.
     */
    private void listarClientesUpdate() {
        int posi2 = 0;
        for (int i = 0; i < dataclientesRuta.length(); i++) {
            try {

                JSONObject c = dataclientesRuta.getJSONObject(i);


                boolean accion = false;
                for (int j = 0; j < datacobrospagados.length(); j++) {

                    JSONObject e = datacobrospagados.getJSONObject(j);
                    if (e.getString("id_prestamo").equals(c.getString("id"))) {
                        accion = true;
                        break;
                    } else {
                        accion = false;

                    }
                }
                if (!accion) {
                    posi2++;
                }

            } catch (JSONException e) {
                // The try sits inside the loop, so a row with missing keys is skipped and the
                // remaining rows are still counted.
                e.printStackTrace();
            }

        }

        Log.e("JSON TOTAL", " " + dataclientesRuta.length());
        Log.e("JSON TOTAL LUEGO", " " + posi2);

        // Same two-pass build as the network versions, reading the cached rows instead.
        ObjectItemData = new ObjectClientes[posi2];
        arraylist.clear();
        int posi = 0;
        for (int i = 0; i < dataclientesRuta.length(); i++) {
            try {
                JSONObject c = dataclientesRuta.getJSONObject(i);
                boolean accion = false;
                for (int j = 0; j < datacobrospagados.length(); j++) {

                    JSONObject e = datacobrospagados.getJSONObject(j);


                    if (e.getString("id_prestamo").equals(c.getString("id"))) {
                        accion = true;
                        // Logs each comparison, so a long paid list produces many log lines per
                        // row.
                        Log.e("JSON", "IGUAL " + e.getString("id_prestamo"));

                        break;
                    } else {
                        Log.e("JSON", "DIFERENTE 222 " + e.getString("id_prestamo"));
                        accion = false;
                    }

                }


                if (!accion) {

                    Log.e("NOMBRE PASA", c.getString("nombre"));
                    ObjectItemData[posi] = new ObjectClientes(c.getString("nombre"),
                            c.getString("id_cliente"), c.getString("id"), c.getString("posicion"),
                            c.getString("direccion"), c.getString("telefono"), c.getString("valor_total"),
                            c.getString("saldo_prestamo"), c.getString("tipo_prestamo"), "false", c.getString("dias_atraso"),
                            c.getString("refinanciado"));

                    posi++;

                    ObjectClientes aux = new ObjectClientes(c.getString("nombre"),
                            c.getString("id_cliente"), c.getString("id"), c.getString("posicion"),
                            c.getString("direccion"), c.getString("telefono"), c.getString("valor_total"),
                            c.getString("saldo_prestamo"), c.getString("tipo_prestamo"), "false", c.getString("dias_atraso"),
                            c.getString("refinanciado"));
                    arraylist.add(aux);

                }
            } catch (JSONException e) {

                // A row that fails here is left out of arraylist, just as in the counting pass.
                e.printStackTrace();
            }
        }

        // A fresh adapter takes a new snapshot of the kept rows and replaces the old one.
        cus = new CustomAdapterClientes(getApplicationContext(), arraylist);
        listClientes.setAdapter(cus);
        listClientes.invalidateViews();
        cus.notifyDataSetChanged();

    }


    /**
     * Shows loan rows and filters them by name. arraylist2 is the caller's list and supplies the
     * count and row data; arraylist is a shallow snapshot taken at construction that filter uses
     * as the full source.
     */
    public class CustomAdapterClientes extends BaseAdapter {
        private List<ObjectClientes> arraylist2 = null;
        LayoutInflater mInflater;
        private ArrayList<ObjectClientes> arraylist;

        public CustomAdapterClientes(Context context, List<ObjectClientes> arraylist) {
            mInflater = LayoutInflater.from(context);
            this.arraylist2 = arraylist;
            // The snapshot copies references at construction time, so later clears of arraylist2
            // do not shrink it.
            this.arraylist = new ArrayList<ObjectClientes>();
            this.arraylist.addAll(arraylist2);
        }

        public int getCount() {
            // The count follows the filtered list, so it drops while a search is active.
            return arraylist2.size();
        }

        public Object getItem(int position) {

            // Returns the index itself rather than the row; the click handlers read rows through
            // the shared list or through view tags.
            return position;
        }

        public long getItemId(int position) {

            return position;
        }

        /**
         * Binds one row, reusing a recycled view's holder when there is one, so findViewById runs
         * only when a new row is inflated.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.cliente_row, parent, false);
                holder.tvid = (TextView) convertView.findViewById(R.id.id_prestamo);
                holder.tv = (TextView) convertView.findViewById(R.id.nombreCliente);
                holder.tv2 = (TextView) convertView.findViewById(R.id.dir_cliente_x);
                holder.tv3 = (TextView) convertView.findViewById(R.id.tel_cliente_x);
                holder.pos = (TextView) convertView.findViewById(R.id.pos_prestamo);
                holder.typep = (TextView) convertView.findViewById(R.id.tipo_prestamo_x);
                holder.imgState = (ImageView) convertView.findViewById(R.id.imageState);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Log.e("JSON", "Posicion" + position);

            // The phone number is wrapped in underline markup and rendered through Html.fromHtml,
            // so it looks like a link.
            String texto = "<u>" + arraylist2.get(position).telefono + "</u>";

            holder.tvid.setText("COD: " + arraylist2.get(position).id);
            holder.tv.setText(arraylist2.get(position).nombre);
            holder.tv2.setText(arraylist2.get(position).direccion);
            holder.tv3.setText(Html.fromHtml(texto));
            holder.pos.setText(arraylist2.get(position).posicion);
            holder.pos.setTextColor(getResources().getColor(R.color.primary));

            holder.tv.setTextColor(Color.WHITE);
            // These tags carry the loan id, total, balance and client id that onItemClick reads
            // back.
            holder.tv.setTag(arraylist2.get(position).id);
            holder.tv2.setTag(arraylist2.get(position).total_prestamo);
            holder.tv3.setTag(arraylist2.get(position).saldo);
            holder.pos.setTag(arraylist2.get(position).id_cliente);
            holder.typep.setText(arraylist2.get(position).tipo_prestamo);

            // A "true" state shows a check icon. Every row built in this screen passes "false", so
            // the overdue branch decides the icon.
            if (arraylist2.get(position).state.equals("true")) {
                holder.imgState.setImageResource(R.drawable.ic_check_circle);

            } else {

                // dias_atraso must parse as an integer. For example, 25 gives danger, 15 and 20
                // give warning, and 10 or less gives success.
                if (Integer.parseInt(arraylist2.get(position).dias_atraso) > 20) {
                    holder.imgState.setImageResource(R.drawable.ic_info_danger);

                } else if (Integer.parseInt(arraylist2.get(position).dias_atraso) > 10) {
                    holder.imgState.setImageResource(R.drawable.ic_info_warning);

                } else {
                    holder.imgState.setImageResource(R.drawable.ic_info_success);
                }

            }

            // The number is captured in a final local so the click listener can use it after
            // getView returns.
            final String numberWithCountryCode = arraylist2.get(position).telefono;
            holder.tv3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Opens a send-message web link with the stored phone string appended
                    // unchanged, handled by whatever app accepts ACTION_VIEW.
                    Uri uri = Uri.parse("https://api.whatsapp.com/send?phone=" + numberWithCountryCode);

                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });


            return convertView;
        }

        // Filters the shown list by client name
        public void filter(String charText) {
            // Lowercases again, so callers may pass text in any case.
            charText = charText.toLowerCase(Locale.getDefault());
            // Clearing arraylist2 also empties the activity's arraylist, since they are the same
            // list; it is then refilled from the snapshot.
            arraylist2.clear();
            if (charText.length() == 0) {
                // Empty text restores every row from the snapshot, in the original order.
                arraylist2.addAll(arraylist);
            } else {
                for (ObjectClientes wp : arraylist) {
                    // Matches a substring of the name anywhere, e.g. "ana" matches "Mariana".
                    if (wp.nombre.toLowerCase(Locale.getDefault()).contains(charText)) {
                        arraylist2.add(wp);
                    }
                }
            }
            // Notifies through the activity's cus field, which points to this adapter because
            // filter is only called as cus.filter.
            cus.notifyDataSetChanged();
            listClientes.invalidateViews();
        }

    }

    /**
     * Caches a row's views so recycled rows skip the lookups in getView.
     */
    class ViewHolder {
        TextView tv, tvid, tv2, tv3, pos, typep;
        ImageView imgState;

    }

    /**
     * One loan row, with every value kept as text exactly as the server sent it.
     */
    public class ObjectClientes {

        public String nombre;
        public String id;
        public String id_cliente;
        public String posicion;
        public String direccion;
        public String telefono;
        public String total_prestamo;
        public String saldo;
        public String tipo_prestamo;
        public String state;
        public String dias_atraso;
        public String refinanciado;

        /**
         * The parameter order puts id_cliente before id, unlike the field order, and st becomes
         * state.
         */
        public ObjectClientes(String nombre, String id_cliente, String id, String posicion, String direccion,
                              String telefono, String total_prestamo, String saldo, String tipo_prestamo, String st, String dias_atraso,
                              String refinanciado) {
            super();
            this.nombre = nombre;
            this.id = id;
            this.id_cliente = id_cliente;
            this.posicion = posicion;
            this.direccion = direccion;
            this.telefono = telefono;
            this.total_prestamo = total_prestamo;
            this.saldo = saldo;
            this.tipo_prestamo = tipo_prestamo;
            this.state = st;
            this.dias_atraso = dias_atraso;
            this.refinanciado = refinanciado;
        }

    }

    /**
     * Fetches the loans paid today on this route, stores them in datacobrospagados, and only then
     * starts listarClientes.
     */
    private void cobrospagadoshoy(String id_ruta) {

        JsonObjectRequest jObj = new JsonObjectRequest(Request.Method.GET, AppConfig.URL_COBROS_CURDATE + id_ruta, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Check for error node in json
                            if (response.getInt("estado") == 1) {

                                // Replaces any earlier paid list. Local additions from
                                // onActivityResult are lost on the next fetch.
                                datacobrospagados = response.getJSONArray("datos");
                                Log.i("Websocket", datacobrospagados.toString());
                                listarClientes(IdRuta);

                            } else {
                                // On a non-success estado the loan list is never requested, so the
                                // screen stays empty.
                                MyDynamicToast.informationMessage(getApplicationContext(), response.getString("mensaje"));
                                hideDialog();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideDialog();

                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Websocket", "Error " + error.getMessage());
                hideDialog();

            }
        }) {

            /**
             * Passing some request headers * */
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jObj);

    }

    /**
     * Both dialog helpers check isShowing, so the many callbacks can call them repeatedly without
     * error.
     */
    private void hideDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }

    }

    private void showDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
        }

    }

    /**
     * Reports online only when there is an active network that is both available and connected; no
     * active network gives false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Handles the detail screen's result. A non-"0" id_prestamo is treated as paid today, so that
     * loan drops out of the list without a reload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INFO_PRESTAMO_REQUEST_CODE) {


            if (resultCode == RESULT_OK) {
                String idPrestamo = data.getStringExtra("id_prestamo");
                // "0" means nothing was paid, so the list is left as it is.
                if (idPrestamo.equals("0")) {
                    Log.e("RESPUESTA", "RESPUESTA PRESTAMO " + idPrestamo);

                } else {
                    // Appends an entry with just the id_prestamo key, which is the only key the
                    // filter loops read.
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("id_prestamo", idPrestamo);
                        datacobrospagados.put(obj);
                        Log.e("RESPUESTA 12", datacobrospagados.toString());
                        // A local rebuild avoids another request; the paid entry lasts until
                        // cobrospagadoshoy runs again.
                        listarClientesUpdate();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }

            }
        }
    }


    /**
     * Lets the user type a new position for a loan, prefilled with the current one, and sends it
     * only when the text is non-empty and the device is online.
     */
    public void showDialogPosition(final String pos_ant, final String id_pres) {

        final Dialog dialogPos = new Dialog(this);
        dialogPos.setContentView(R.layout.posicion_view);
        dialogPos.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogPos.setTitle("Cambiar posición");
        final EditText posEdit = (EditText) dialogPos.findViewById(R.id.numberpick);
        Button button = (Button) dialogPos.findViewById(R.id.btnChangePos);
        posEdit.setText(pos_ant);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String numberPos = posEdit.getText().toString().trim();
                // Trimmed text must not be empty. Any other text is sent as typed, since the body
                // stores positions as strings.
                if (!numberPos.isEmpty()) {
                    if (Utilidades.isOnline(getApplicationContext())) {
                        cambiarPosicion(pos_ant, numberPos, id_pres);
                        // The dialog closes only after the request is queued; when offline it
                        // stays open so the user can retry.
                        dialogPos.dismiss();
                    } else {
                        MyDynamicToast.informationMessage(getApplicationContext(), "No hay conexión a Internet");
                    }
                } else {
                    MyDynamicToast.informationMessage(list_Prestamos.this, "Seleccione la posición");

                }
            }
        });

        dialogPos.show();

    }

    /**
     * Posts the old and new positions with the loan and route ids, then reloads the list from the
     * server on success, because other loans' positions may have changed too.
     */
    private void cambiarPosicion(final String posAnt, final String posNueva, final String idPres) {
        // The progress message stays "Enviando ..." for any later showDialog call on this screen.
        pDialog.setMessage("Enviando ...");
        showDialog();

        // A failed put is only logged, and the request is sent with whatever keys were added.
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", idPres);
            obj.put("posicion_ant", posAnt);
            obj.put("posicion", posNueva);
            obj.put("id_ruta", IdRuta);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsObj = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_CAMBIAR_POSICION, obj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The dialog is hidden before parsing, so the reload that follows runs without a
                // visible progress dialog.
                hideDialog();
                try {
                    if (response.getInt("estado") == 1) {
                        MyDynamicToast.successMessage(list_Prestamos.this, "Posición Actualizada");
                        // Reloads from the server rather than locally, because the cached rows
                        // still hold the old positions.
                        listarClientesUpdatePos(IdRuta);

                    } else {
                        MyDynamicToast.errorMessage(list_Prestamos.this, response.getString("mensaje"));
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    MyDynamicToast.errorMessage(list_Prestamos.this, "Intentelo nuevamente" + e.getMessage());

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error is reported as a lost connection, whatever its cause.
                MyDynamicToast.errorMessage(list_Prestamos.this, "Sin Conexión");
                hideDialog();

            }
        }) {

            /**
             * Passing some request headers * */
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(jsObj);
    }

    /**
     * Returns the instance saved in onCreate, or null if none has been created yet.
     */
    public static list_Prestamos getInstance() {
        return activityCl;
    }

    /**
     * Loads route settings and stores the first returned record's interest, maximum loan,
     * active-interest flag and user id in the session.
     */
    private void infoRutaID(String id_ruta) {

        JsonObjectRequest jObj = new JsonObjectRequest(Request.Method.GET, AppConfig.URL_DATA_RUTA + id_ruta, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Check for error node in json
                            if (response.getInt("estado") == 1) {

                                JSONArray datos = response.getJSONArray("datos");
                                Log.i("Ver error", "Ver " + datos.toString());

                                // Only the first element is read; an empty array shows a not-found
                                // message and leaves the session unchanged.
                                if (datos.length() > 0) {

                                    JSONObject c = datos.getJSONObject(0);
                                    session.setPrefInteres(c.getString("t_interes"));
                                    session.setPrefMaxPrestamo(c.getString("t_maximo"));
                                    session.setPrefIntActivo(c.getString("int_activo"));
                                    // Overwrites the user id taken from the extras in onCreate.
                                    session.setIdUserRuta(c.getString("id_usuario"));

                                } else {
                                    MyDynamicToast.informationMessage(getApplicationContext(), "Datos no encontrados");

                                }

                            } else {
                                MyDynamicToast.informationMessage(getApplicationContext(), response.getString("mensaje"));

                            }
                        } catch (JSONException e) {
                            // Parse failures are only logged here, and the progress dialog is left
                            // to the list-loading chain.
                            e.printStackTrace();

                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("ERROR", "Error " + error.getMessage());
                // Only the error path hides the dialog; on success the list-loading chain closes
                // it.
                hideDialog();

            }
        }) {

            /**
             * Passing some request headers * */
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jObj);
    }

}
