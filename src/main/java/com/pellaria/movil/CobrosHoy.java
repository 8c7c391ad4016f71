/*
 * Shows the loans of one route that are due today, marks each one already paid today, and lets the
 * user open a loan or start a new one. Loading runs as a chain: onCreate calls cobrospagadoshoy,
 * whose response fills datacobrospagados, and only then does it call listarPrestamosCobrar,
 * because that method's matching loop reads the array. The second response fills
 * dataprestamoscobrar and ObjectItemData and binds a CustomAdapterClientes to the list. A row
 * click opens InfoPrestamo for a result. onActivityResult then appends the returned loan id to
 * datacobrospagados, and listarPrestamosUpdate rebuilds the rows from the cached loans without a
 * new request.
 */
package com.pellaria.movil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CobrosHoy extends AppCompatActivity {

    /**
     * Application context kept so the row click listener, which runs later inside an anonymous
     * class, can check connectivity.
     */
    public Context mContext;
    public Menu menu;

    public ListView listClientes;
    public CustomAdapterClientes cus;

    /**
     * Raw "datos" array from the loans-due request. It is kept so listarPrestamosUpdate can
     * rebuild the rows after a payment without fetching again.
     */
    public JSONArray dataprestamoscobrar;
    /**
     * Objects that each carry an "id_prestamo". The array is filled by today's payments request
     * and grown by onActivityResult, and it must be set before either list builder runs, since
     * both loop over it.
     */
    public JSONArray datacobrospagados;

    private SessionManager session;
    private ProgressDialog pDialog;
    /**
     * Both values come from the launching intent and are forwarded to every screen opened from
     * here; IdRuta is also appended to both request URLs.
     */
    public String IdRuta, nombre_ruta;

    /**
     * Request code used when opening InfoPrestamo, which onActivityResult checks.
     */
    public static final int INFO_PRESTAMO_REQUEST_CODE = 1;

    /**
     * Row models. Index i matches index i of the loans array and the list position, and
     * onContextItemSelected relies on that when it indexes by the pressed row.
     */
    ObjectClientes[] ObjectItemData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cobros_hoy);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Session manager
        session = new SessionManager(getApplicationContext());

        mContext = getApplicationContext();

        listClientes = findViewById(R.id.listCobrosHoy);

        // id_ruta selects the route for both requests, and name_ruta becomes the toolbar title.
        Bundle extras = getIntent().getExtras();
        IdRuta = extras.getString("id_ruta");
        nombre_ruta = extras.getString("name_ruta");

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(extras.getString("name_ruta"));

        // The dialog cannot be dismissed by the user, so it stays up until a request branch calls
        // hideDialog.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        //Hace el loading
        pDialog.setMessage("Consultando ...");
        showDialog();

        // When offline, no request is sent: a toast is shown, the dialog is closed and the list
        // stays empty.
        if (isOnline(getApplicationContext())) {
            //Consumir los pagos que se hicieron en el dia
            cobrospagadoshoy(IdRuta);

        } else {
            MyDynamicToast.informationMessage(getApplicationContext(), "No hay conexión a Internet");
            hideDialog();
        }

        //Listener para el long click position item
        registerForContextMenu(listClientes);


    }

    /**
     * Maps each toolbar item to an action. newRg and loadAllCl are hidden by onCreateOptionsMenu,
     * so in this screen only the logout, caja and up-navigation branches come from visible items.
     * Every branch except logout still falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            logoutUser();
            return true;
        }

        // Starts a new loan with posicion "0" rather than a row's position, then closes this
        // screen.
        if (id == R.id.newRg) {
            Intent intent = new Intent(CobrosHoy.this, NuevoPrestamo.class);
            Bundle mBundle = new Bundle();
            mBundle.putString("posicion", "0");
            mBundle.putString("id_ruta", IdRuta);
            mBundle.putString("name_ruta", nombre_ruta);
            intent.putExtras(mBundle);
            startActivity(intent);
            finish();
        }

        // Opens the full client list of the same route, keeping this screen on the back stack.
        if (id == R.id.loadAllCl) {
            Intent intent = new Intent(CobrosHoy.this, ClientesAnt.class);
            Bundle mBundle = new Bundle();
            mBundle.putString("name_ruta", nombre_ruta);
            mBundle.putString("id_ruta", IdRuta);
            intent.putExtras(mBundle);
            startActivity(intent);
        }

        if (id == R.id.loadCaja) {
            Intent intent = new Intent(CobrosHoy.this, ActivityCaja.class);
            startActivity(intent);
        }

        // Up navigation simply closes this screen.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reuses the shared main menu and hides the six listed items for this screen. The menu
     * reference is stored in a field.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.loadCliente).setVisible(false);
        menu.findItem(R.id.menu_prestamo).setVisible(false);
        menu.findItem(R.id.loadAllCl).setVisible(false);
        menu.findItem(R.id.loadCobrosHoy).setVisible(false);
        menu.findItem(R.id.newRg).setVisible(false);
        menu.findItem(R.id.loadAllPrestamos).setVisible(false);

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Reuses the shared context menu and hides newPrestamoAnt, leaving newPrestamo as the item
        // handled below.
        getMenuInflater().inflate(R.menu.menu_context, menu);
        menu.findItem(R.id.newPrestamoAnt).setVisible(false);

    }

    //Permite realizar varias acciones al click el item de la lista
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the index of the long-pressed row, which equals the index in
        // ObjectItemData.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {

            case R.id.newPrestamo:
                Intent intent = new Intent(CobrosHoy.this, NuevoPrestamo.class);
                Bundle mBundle = new Bundle();
                // Sends the posicion of the pressed row to NuevoPrestamo. finish() then closes
                // this list, so coming back means reopening it.
                mBundle.putString("posicion", ObjectItemData[info.position].posicion.toString());
                mBundle.putString("id_ruta", IdRuta);
                mBundle.putString("name_ruta", nombre_ruta);
                intent.putExtras(mBundle);
                startActivity(intent);
                finish();
                return true;
            default:
                return super.onContextItemSelected(item);
        }

    }


    /**
     * Clears stored preferences and the login flag, then replaces this screen with LoginActivity.
     */
    private void logoutUser() {

        SessionManager.deletePreferences();
        session.setLogin(false);
        // Launching the login activity
        Intent intent = new Intent(CobrosHoy.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Second request of the load chain. It fetches the route's loans due today, marks each one as
     * paid or not against datacobrospagados, binds the adapter and the row click handler, and
     * closes the dialog.
     */
    private void listarPrestamosCobrar(String IdRuta) {

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, AppConfig.URL_COBROS_HOY + IdRuta, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            int estado = response.getInt("estado");
                            if (estado == 1) {

                                JSONArray dataCl = response.getJSONArray("datos");
                                // The same array is also stored in a field for
                                // listarPrestamosUpdate.
                                dataprestamoscobrar = response.getJSONArray("datos");

                                // Sized to the response, so each loan fills exactly the slot with
                                // its own index.
                                ObjectItemData = new ObjectClientes[dataCl.length()];

                                for (int i = 0; i < dataCl.length(); i++) {

                                    JSONObject c = dataCl.getJSONObject(i);
                                    Log.e("JSON ID", c.getString("id"));

                                    // Linear search over today's payments. For example, with
                                    // payments [{"id_prestamo":"7"}], loan "7" stops at the first
                                    // entry with cobrado true, while loan "9" scans every entry
                                    // and stays false.
                                    Boolean cobrado = false;
                                    for (int j = 0; j < datacobrospagados.length(); j++) {
                                        JSONObject clpagado = datacobrospagados.getJSONObject(j);
                                        if (clpagado.getString("id_prestamo").equals(c.getString("id"))) {
                                            Log.e("JSON", "IGUAL " + clpagado.getString("id_prestamo"));
                                            cobrado = true;
                                            break;
                                        } else {
                                            Log.e("JSON", "DIFERENTE " + clpagado.getString("id_prestamo"));
                                        }

                                    }


                                    // The flag is passed as the string "true" or "false", which
                                    // getView compares to choose the icon.
                                    if (cobrado) {
                                        ObjectItemData[i] = new ObjectClientes(c.getString("nombre"),
                                                c.getString("id"), c.getString("posicion"), c.getString("direccion"),
                                                c.getString("telefono"), c.getString("valor_total"),
                                                c.getString("saldo_prestamo"), c.getString("tipo_prestamo"), "true");
                                    } else {
                                        ObjectItemData[i] = new ObjectClientes(c.getString("nombre"),
                                                c.getString("id"), c.getString("posicion"), c.getString("direccion"),
                                                c.getString("telefono"), c.getString("valor_total"),
                                                c.getString("saldo_prestamo"), c.getString("tipo_prestamo"), "false");
                                    }
                                }

                                Log.e("JSON", "total " + ObjectItemData.length);

                                // A fresh adapter is built for each response, replacing any
                                // earlier one.
                                cus = new CustomAdapterClientes(getApplicationContext(), ObjectItemData);
                                listClientes.setAdapter(cus);

                                // The click handler reads the loan data back from tags on the
                                // clicked row's views, which getView sets. It does not read
                                // ObjectItemData.
                                listClientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                        TextView tvNombre = (TextView) view.findViewById(R.id.nombreCliente);
                                        TextView tvTotalPrestamo = (TextView) view.findViewById(R.id.dir_cliente_x);
                                        TextView tvSaldoPrestamo = (TextView) view.findViewById(R.id.tel_cliente_x);

                                        // The nombreCliente view carries the loan id as its tag,
                                        // the direccion view carries the loan total and the
                                        // telefono view carries the balance, even though those
                                        // views display other text.
                                        String idPrestamo = tvNombre.getTag().toString();
                                        String nombre = tvNombre.getText().toString();

                                        // Connectivity is checked again at click time, since the
                                        // network may have dropped after loading.
                                        if (isOnline(mContext)) {

                                            Intent intent = new Intent(CobrosHoy.this, InfoPrestamo.class);
                                            Bundle mBundle = new Bundle();
                                            mBundle.putString("nombre_cliente", nombre);
                                            mBundle.putString("id_prestamo", idPrestamo);

                                            String total_prestamo = tvTotalPrestamo.getTag().toString();
                                            String saldo_total = tvSaldoPrestamo.getTag().toString();

                                            mBundle.putString("total_prestamo", total_prestamo);
                                            mBundle.putString("saldo_prestamo", saldo_total);
                                            intent.putExtras(mBundle);
                                            // The request code lets onActivityResult recognise the
                                            // return from InfoPrestamo and mark the loan as paid.
                                            startActivityForResult(intent, INFO_PRESTAMO_REQUEST_CODE);

                                        } else {
                                            MyDynamicToast.informationMessage(CobrosHoy.this, "Sin conexión a internet");
                                        }

                                    }
                                });
                                hideDialog();

                            } else {
                                // For any estado other than 1, the server's "mensaje" text is
                                // shown and no adapter is set.
                                MyDynamicToast.informationMessage(getApplicationContext(), response.getString("mensaje"));
                                //Se oculta el loading
                                hideDialog();
                            }

                        } catch (JSONException e) {
                            // A missing or mistyped field in any loan stops the loop. The adapter
                            // is then never set, so the list stays as it was.
                            e.printStackTrace();
                            hideDialog();
                            Log.i("Websocket", "Error " + e.getMessage());

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failure: the error is only logged and the dialog closed, with
                // nothing shown to the user.
                Log.i("Websocket", "Error " + error.getMessage());
                hideDialog();

            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;

            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req);

    }

    /**
     * Rebuilds the rows from the cached dataprestamoscobrar with the current datacobrospagados,
     * with no network call. It therefore needs listarPrestamosCobrar to have succeeded first.
     */
    private void listarPrestamosUpdate(String IdRuta) {

        ObjectItemData = new ObjectClientes[dataprestamoscobrar.length()];

        for (int i = 0; i < dataprestamoscobrar.length(); i++) {

            // Each loan is parsed in its own try, so a JSONException is logged and the loop moves
            // on to the next index.
            try {
                JSONObject c = dataprestamoscobrar.getJSONObject(i);

                Boolean cobrado = false;
                for (int j = 0; j < datacobrospagados.length(); j++) {
                    JSONObject clpagado = datacobrospagados.getJSONObject(j);
                    if (clpagado.getString("id_prestamo").equals(c.getString("id"))) {
                        Log.e("JSON", "IGUAL " + clpagado.getString("id_prestamo"));
                        cobrado = true;
                        break;
                    } else {
                        Log.e("JSON", "DIFERENTE " + clpagado.getString("id_prestamo"));
                    }

                }

                if (cobrado) {
                    ObjectItemData[i] = new ObjectClientes(c.getString("nombre"),
                            c.getString("id"), c.getString("posicion"), c.getString("direccion"),
                            c.getString("telefono"), c.getString("valor_total"),
                            c.getString("saldo_prestamo"), c.getString("tipo_prestamo"), "true");
                } else {
                    ObjectItemData[i] = new ObjectClientes(c.getString("nombre"),
                            c.getString("id"), c.getString("posicion"), c.getString("direccion"),
                            c.getString("telefono"), c.getString("valor_total"),
                            c.getString("saldo_prestamo"), c.getString("tipo_prestamo"), "false");
                }

                cus = new CustomAdapterClientes(getApplicationContext(), ObjectItemData);
                listClientes.setAdapter(cus);

                // Forces the list to redraw so the changed paid icons show at once.
                cus.notifyDataSetChanged();
                listClientes.invalidateViews();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * First request of the load chain. It fetches the payments already made today on the route,
     * and only on estado 1 does it go on to the loans-due request.
     */
    private void cobrospagadoshoy(String IdRuta) {

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, AppConfig.URL_COBROS_CURDATE + IdRuta, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            int estado = response.getInt("estado");

                            if (estado == 1) {

                                // Stored before listarPrestamosCobrar runs, because that method's
                                // matching loop reads this field.
                                datacobrospagados = response.getJSONArray("datos");
                                Log.i("Websocket", datacobrospagados.toString());
                                // Passes the IdRuta field rather than the parameter; both hold the
                                // route id read in onCreate.
                                listarPrestamosCobrar(CobrosHoy.this.IdRuta);

                            } else {
                                // For any other estado the chain stops here: the server message is
                                // shown and the list is never loaded.
                                MyDynamicToast.informationMessage(getApplicationContext(), response.getString("mensaje"));
                                //Se oculta el loading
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
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req);

    }


    /**
     * The isShowing guards let every branch call hideDialog or showDialog without checking the
     * dialog's state first.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Returns true only when an active network exists and reports itself as both available and
     * connected; with no active network, getActiveNetworkInfo gives null and the result is false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isAvailable() || !netInfo.isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * Handles the return from InfoPrestamo. On RESULT_OK it expects an "id_prestamo" extra, where
     * "0" means no loan should be marked as paid.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == INFO_PRESTAMO_REQUEST_CODE) {

            if (resultCode == RESULT_OK) {

                String idPrestamo = intent.getStringExtra("id_prestamo");

                // "0" leaves the list untouched and is only logged.
                if (idPrestamo.equals("0")) {

                    Log.e("RESPUESTA", "RESPUESTA PRESTAMO " + idPrestamo);

                } else {
                    // Builds an entry of the same shape as the server's payment objects, so the
                    // matching loop treats this loan as paid.
                    JSONObject obj = new JSONObject();

                    try {
                        obj.put("id_prestamo", idPrestamo);
                        datacobrospagados.put(obj);
                        Log.e("RESPUESTA 12", datacobrospagados.toString());
                        // Rebuilds the rows locally, so the returned loan switches to the check
                        // icon without reloading.
                        listarPrestamosUpdate(IdRuta);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        }
    }


    /**
     * Caches a row's views. It is stored as the row view's tag so recycled rows skip the lookups.
     */
    class ViewHolder {
        TextView tv, tv2, tv3, pos, typep;
        ImageView imgState;
    }

    /**
     * Turns ObjectItemData into list rows. getItem and getItemId both return the position, so
     * callers look rows up by index.
     */
    public class CustomAdapterClientes extends BaseAdapter {

        ObjectClientes[] data = null;
        LayoutInflater mInflater;

        public CustomAdapterClientes(Context context, ObjectClientes[] data) {
            mInflater = LayoutInflater.from(context);
            this.data = data;
        }

        public int getCount() {
            // The count equals the array length, so a zero-length response gives an empty list.
            return data.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Inflates a row only when no recycled view is offered; otherwise it reuses the holder
            // stored on that view.
            if (convertView == null) {

                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.cliente_row, parent, false);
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
            ObjectClientes getData = data[position];
            Log.e("JSON", "Posicion" + position);


            holder.tv.setText(getData.nombre);
            holder.tv2.setText(getData.direccion);
            holder.tv3.setText(getData.telefono);
            holder.pos.setText(getData.posicion);
            // Tags are reset on every bind because recycled views still carry the previous row's
            // values, and the click handler reads these tags.
            holder.tv.setTag(getData.id);
            holder.tv2.setTag(getData.total_prestamo);
            holder.tv3.setTag(getData.saldo);

            holder.typep.setText(getData.tipo_prestamo);
            // Only the exact string "true" shows the check icon; any other state shows the info
            // icon.
            if (getData.state.equals("true")) {
                holder.imgState.setImageResource(R.drawable.ic_check_circle);
            } else {
                holder.imgState.setImageResource(R.drawable.ic_info);
            }

            return convertView;
        }
    }

    /**
     * Row model built from one loan JSON object. All fields are strings, including the paid state
     * in state.
     */
    public class ObjectClientes {
        public String nombre, id, posicion, direccion, telefono, total_prestamo, saldo, tipo_prestamo, state;

        public ObjectClientes(String pnombre, String pid, String pposicion, String pdireccion, String ptelefono, String ptotal, String psaldo, String ptipoprestamo, String pstate) {
            nombre = pnombre;
            id = pid;
            posicion = pposicion;
            direccion = pdireccion;
            telefono = ptelefono;
            total_prestamo = ptotal;
            saldo = psaldo;
            tipo_prestamo = ptipoprestamo;
            state = pstate;
        }
    }

}
