/*
 * Shows the payments recorded on one route for the current day. onCreate reads the route id and
 * name from the launching intent and shows a progress dialog. If a network is up, it posts the
 * session's user id and Utilidades.diaActual() to the payments endpoint through Volley. The
 * response handler builds ObjectPagosHoy rows, adds their amounts into the total label and binds a
 * CustomAdapterPagosdeHoy to the list; the search box then filters that adapter by client name.
 * The activity's arraylist is the same list object the adapter displays, so filtering rewrites it
 * in place while the adapter keeps its own full copy. Menu items log out, open the loan screens or
 * close the activity.
 */
package com.pellaria.movil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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

public class PagosdelDia extends AppCompatActivity {

    private ProgressDialog pDialog;
    public Context mContext;
    /**
     * One entry per row of the last successful response, in response order; the context menu picks
     * an entry by the list position of the pressed row.
     */
    public ObjectPagosHoy[] ObjectItemData = null;

    public String IdRuta;
    public String nombre_ruta;

    private SessionManager session;
    public Menu menu;
    public EditText editsearch;
    public CustomAdapterPagosdeHoy cus;
    public ListView listPagosHoy;
    public TextView TotalPagosDia;
    /**
     * Handed by reference to the adapter, whose filter clears and refills it, so after a search it
     * holds only the matching rows. Each successful response appends to it without clearing it
     * first.
     */
    ArrayList<ObjectPagosHoy> arraylist = new ArrayList<ObjectPagosHoy>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pagosde_hoy);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        session = new SessionManager(getApplicationContext());
        mContext = getApplicationContext();

        editsearch = (EditText) findViewById(R.id.cl_ant_buscar);
        listPagosHoy = (ListView) findViewById(R.id.listPagosdeHoy);
        TotalPagosDia = (TextView) findViewById(R.id.total_pagosdia);

        // The launching intent must carry extras; without any, getExtras returns null and the next
        // line throws.
        Bundle parametros = this.getIntent().getExtras();
        IdRuta = parametros.getString("id_ruta");
        nombre_ruta = parametros.getString("name_ruta");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(parametros.getString("name_ruta"));

        // Progress dialog
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Consultando ...");

        // The dialog is shown before the connectivity check. The offline branch hides it directly,
        // and every outcome of listPagosdeHoy hides it too: rows loaded, estado not 1, JSON error
        // or Volley error.
        showDialog();
        if(isOnline(getApplicationContext())){
            listPagosdeHoy(IdRuta);
        }else{
            MyDynamicToast.informationMessage(getApplicationContext(),"No hay conexión a Internet");
            hideDialog();
        }

        //Cuando el usuario va escribiendo
        editsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
                // The adapter only exists once the list has been loaded
                if (cus != null) {
                    cus.filter(text);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returning true here stops the superclass from also handling the logout item.
        if (id == R.id.action_settings) {
            logoutUser();
            return true;
        }
        // Passes posicion "0" together with the current route, then finishes so this screen is not
        // left behind. There is no return, so control goes on to the home check and the super
        // call.
        if(id == R.id.newRg){
            Intent i = new Intent(this, NuevoPrestamo.class);
            Bundle b = new Bundle();
            b.putString("posicion", "0");
            b.putString("id_ruta", IdRuta);
            b.putString("name_ruta", nombre_ruta);
            i.putExtras(b);
            this.startActivity(i);
            finish();
        }
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared main menu and hides six of its entries, including newRg; whatever
        // else menu_main holds stays visible.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.loadCliente).setVisible(false);
        menu.findItem(R.id.menu_prestamo).setVisible(false);
        menu.findItem(R.id.newRg).setVisible(false);
        menu.findItem(R.id.loadAllCl).setVisible(false);
        menu.findItem(R.id.loadCobrosHoy).setVisible(false);
        menu.findItem(R.id.loadAllPrestamos).setVisible(false);
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cast expects the menu to have been opened from an AdapterView row; info.position is
        // that row's adapter position and is used to index ObjectItemData.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();
        if (id == R.id.newPrestamoAnt) {

            Intent i = new Intent(this, NuevoPrestamoAnt.class);
            Bundle b = new Bundle();
            b.putString("id_ruta", IdRuta);
            b.putString("name_ruta", nombre_ruta);
            b.putString("cliente_id", ObjectItemData[info.position].id.toString());
            i.putExtras(b);
            this.startActivity(i);
            // The new screen starts first, then this one closes.
            finish();

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Logs the user out: clears the login flag and the stored preferences,
     * then opens the login screen.
     * */
    private void logoutUser() {
        // The login flag and the stored preferences are cleared before the login screen opens, and
        // finish removes this activity from the task.
        session.setLogin(false);
        SessionManager.deletePreferences();

        // Launching the login activity
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Builds a JSON body with id_usuario from SessionManager.getIdUserRuta() and fecha_dia from
     * Utilidades.diaActual(). It posts the body to AppConfig.URL_PAGOS_HOY with an Autorizacion
     * header. Volley delivers the reply on the main thread, where the listener fills the list and
     * the total.
     */
    private void listPagosdeHoy(String ruta){

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("id_usuario",SessionManager.getIdUserRuta());
            // If building the body fails, the exception is only printed, and the request is still
            // sent with whatever keys were added.
            jsonBody.put("fecha_dia", Utilidades.diaActual());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_PAGOS_HOY, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // A reply without "estado" or "datos" throws JSONException and lands
                            // in the catch below, which hides the dialog and shows a message.
                            int estado_pago = response.getInt("estado");
                            // Only estado 1 carries rows. Any other value makes the handler read
                            // "mensaje" and show it as an information toast.
                            if(estado_pago == 1){
                                JSONArray data = response.getJSONArray("datos");

                                double total_hoy = 0;

                                // Sized to the number of rows. An empty "datos" gives an empty
                                // array, a total of 0.0 and an empty list.
                                ObjectItemData = new ObjectPagosHoy[data.length()];
                                for(int i = 0; i<data.length(); i++)
                                {
                                    JSONObject c = data.getJSONObject(i);
                                    Log.e("JSON", "JSON "+c.toString());
                                    // Every row needs nombre, valor_pago, hora and num_cuota. A
                                    // missing field throws mid-loop, so arraylist keeps the rows
                                    // added so far and no new adapter is set.
                                    ObjectItemData[i] = new ObjectPagosHoy(c.getString("nombre"),c.getString("valor_pago"), c.getString("hora"), c.getString("num_cuota"));

                                    // A second, separate object is built for the same row, so
                                    // ObjectItemData and the displayed list hold different
                                    // instances.
                                    ObjectPagosHoy aux = new ObjectPagosHoy(c.getString("nombre"), c.getString("valor_pago"), c.getString("hora"),  c.getString("num_cuota"));
                                    arraylist.add(aux);

                                    // Amounts arrive as strings and are summed as a double; for
                                    // example, "1500" and "2500.5" give 4000.5. A double keeps
                                    // every peso of a day's millions.
                                    total_hoy = total_hoy + Double.parseDouble(c.getString("valor_pago"));
                                }

                                // Pasamos el Objeto al List
                                cus = new CustomAdapterPagosdeHoy(getApplicationContext(),arraylist);
                                // Binds the Adapter to the ListView
                                listPagosHoy.setAdapter(cus);

                                // Double.toString gives plain digits such as "4000.5" but switches
                                // to exponent form like "1.0E7" from ten million up; formatNumber
                                // reads both.
                                TotalPagosDia.setText(Utilidades.formatNumber(Double.toString(total_hoy)));
                                // The dialog closes only after the list and the total are filled.
                                hideDialog();

                            } else {
                                // A reply without "mensaje" throws here and falls into the catch
                                // below.
                                String mensaje = response.getString("mensaje");
                                MyDynamicToast.informationMessage(getApplicationContext(),mensaje);
                                hideDialog();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideDialog();
                            Log.i("Websocket", "Error "+e.getMessage());
                            // The exception text is appended straight after the prompt, and the
                            // toast uses the activity as its context.
                            MyDynamicToast.errorMessage(PagosdelDia.this, "Intentelo nuevamente"+e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures end here: the log, the dialog and a message change, and
                // the list stays as it was.
                Log.i("Websocket", "Error "+error.getMessage());
                hideDialog();
                MyDynamicToast.errorMessage(PagosdelDia.this, "Sin conexión");
            }


        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Autorizacion", AppConfig.Autorizacion);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Both helpers check isShowing, so calling them twice does not dismiss or show the dialog
     * twice.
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
     * Returns true only when an active network exists, is available and is connected.
     * getActiveNetworkInfo returns null when there is no network, and that case gives false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Holds one payment row as the strings the server sent. The constructor takes nombre,
     * valor_pago, hora and num_cuota in that order, which differs from the field order.
     */
    public class ObjectPagosHoy {

        // Campos del objeto
        public String id;
        public String nombre;
        public String hora;
        public String valor_pago;
        public String num_cuota;

        public ObjectPagosHoy(String nombre,String valor_pago,String hora, String num_cuota) {
            this.nombre = nombre;
            this.num_cuota = num_cuota;
            this.valor_pago = valor_pago;
            this.hora = hora;
        }
    }

    /**
     * Caches a row's four TextViews in the view's tag, so findViewById runs only when a row view
     * is first inflated.
     */
    class ViewHolder {
        TextView tvNombre, tvnum_cuota,tvHora, tvValorPago;
    }

    /**
     * Keeps two lists: arraylist2 is the caller's list and is what the ListView shows; arraylist
     * is a snapshot of every row taken at construction and is the source for filtering.
     */
    public class CustomAdapterPagosdeHoy extends BaseAdapter {

        LayoutInflater mInflater;
        private List<ObjectPagosHoy> arraylist2 = null;
        private ArrayList<ObjectPagosHoy> arraylist;

        public CustomAdapterPagosdeHoy(Context context, List<ObjectPagosHoy> results) {

            mInflater = LayoutInflater.from(context);
            this.arraylist2 = results;
            this.arraylist = new ArrayList<ObjectPagosHoy>();
            // The snapshot copies references, so it still holds every row after filter clears
            // arraylist2.
            this.arraylist.addAll(arraylist2);

        }

        @Override
        public int getCount() {
            // The count follows the filtered list, not the snapshot.
            return arraylist2.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position boxed as an Integer, not the row object; getItemId likewise
            // returns the position.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolder holder = null;

            if(view==null){
                holder = new ViewHolder();
                // attachToRoot is false because the ListView attaches the returned view itself.
                view = mInflater.inflate(R.layout.pagosde_hoy_row,viewGroup, false);
                holder.tvNombre = (TextView) view.findViewById(R.id.nombreCliente);
                holder.tvnum_cuota  = (TextView) view.findViewById(R.id.cuotapago);
                holder.tvValorPago  = (TextView) view.findViewById(R.id.valor_delpago);
                holder.tvHora = (TextView) view.findViewById(R.id.hora_pago);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            Log.e("JSON", "Posicion"+i);
            holder.tvNombre.setText(arraylist2.get(i).nombre);
            // A num_cuota of "3" shows as "CUOTA: 3".
            holder.tvnum_cuota.setText("CUOTA: "+arraylist2.get(i).num_cuota);
            // The amount string is passed to formatNumber exactly as received.
            holder.tvValorPago.setText(Utilidades.formatNumber(arraylist2.get(i).valor_pago));
            holder.tvHora.setText(arraylist2.get(i).hora);

            return view;
        }

        // Filters the list by client name
        public void filter(String charText) {
            // Empty text restores every row from the snapshot. Otherwise a row is kept when its
            // lowercased name contains the text, so "ma" keeps names containing "ma", "MA" or
            // "Ma".
            charText = charText.toLowerCase(Locale.getDefault());
            arraylist2.clear();
            if (charText.length() == 0) {
                arraylist2.addAll(arraylist);
            } else {
                for (ObjectPagosHoy wp : arraylist) {
                    if (wp.nombre.toLowerCase(Locale.getDefault()).contains(charText)) {
                        arraylist2.add(wp);
                    }
                }
            }
            // cus is this same adapter, and it is never null here because the watcher checks it
            // before calling. invalidateViews redraws the rows already on screen.
            cus.notifyDataSetChanged();
            listPagosHoy.invalidateViews();
        }

    }
}
