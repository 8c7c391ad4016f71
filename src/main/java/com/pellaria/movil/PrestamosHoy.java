/*
 * Lists the loans made on one route for the current day and shows their summed value. onCreate
 * takes the route id and name from the intent extras and shows a progress dialog. When a network
 * is present, it posts the session user id and Utilidades.diaActual() to the loans endpoint
 * through Volley. The reply becomes ObjectPrestamosHoy rows, a total and a
 * CustomAdapterPrestamosHoy bound to the list, and typing in the search box filters that adapter
 * by client name. The adapter shows the activity's own arraylist and rewrites it when filtering,
 * keeping a private copy of all rows. The menu logs out, opens the loan screens or closes the
 * activity.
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

public class PrestamosHoy extends AppCompatActivity {

    private ProgressDialog pDialog;
    public Context mContext;
    /**
     * Filled in response order, one entry per row of the last successful reply; the context menu
     * indexes it by the pressed row's list position.
     */
    public ObjectPrestamosHoy[] ObjectItemData = null;

    public String IdRuta;
    public String nombre_ruta;

    private SessionManager session;
    public Menu menu;
    public EditText editsearch;
    public CustomAdapterPrestamosHoy cus;
    public ListView listPrestamosHoy;
    public TextView TotalPrestamos;
    /**
     * The adapter receives this list by reference, and its filter clears and refills it with the
     * matching rows. Each successful reply appends here without clearing first.
     */
    ArrayList<ObjectPrestamosHoy> arraylist = new ArrayList<ObjectPrestamosHoy>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prestamos_hoy);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        session = new SessionManager(getApplicationContext());
        mContext = getApplicationContext();

        editsearch = (EditText) findViewById(R.id.cl_ant_buscar);
        listPrestamosHoy = (ListView) findViewById(R.id.listPrestamosHoy);
        TotalPrestamos = (TextView) findViewById(R.id.total_prestado);

        // getExtras returns null if the intent has no extras, and the following getString would
        // then throw.
        Bundle parametros = this.getIntent().getExtras();
        IdRuta = parametros.getString("id_ruta");
        nombre_ruta = parametros.getString("name_ruta");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(parametros.getString("name_ruta"));

        // Progress dialog
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Consultando ...");

        // The dialog is shown before the network check, and every path hides it: the offline
        // branch below, and each reply, JSON-error or Volley-error branch of listPrestamosHoy.
        showDialog();
        if(isOnline(getApplicationContext())){
            listPrestamosHoy(IdRuta);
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

        // Logout returns true so the superclass does not process the item again.
        if (id == R.id.action_settings) {
            logoutUser();
            return true;
        }
        // Sends posicion "0" and the route to NuevoPrestamo and finishes this screen. With no
        // return, execution continues to the home check and the super call.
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
        // The shared main menu is inflated and six of its entries are hidden, newRg among them;
        // its other entries remain.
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
        // Assumes the context menu came from an AdapterView row; the row's adapter position
        // selects the ObjectItemData entry.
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
            // This screen closes after the new one has been started.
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
        // The login flag and stored preferences are cleared first, then the login screen opens and
        // this activity finishes.
        session.setLogin(false);
        SessionManager.deletePreferences();

        // Launching the login activity
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Posts id_usuario from SessionManager.getIdUserRuta() and fecha_dia from
     * Utilidades.diaActual() to AppConfig.URL_PRESTAMOS_HOY, with an Autorizacion header. Volley
     * hands the reply back on the main thread, where the list and the total are filled.
     */
    private void listPrestamosHoy(String ruta){

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("id_usuario",SessionManager.getIdUserRuta());
            // An error while building the body is printed only, and the request still goes out
            // with the keys added up to that point.
            jsonBody.put("fecha_dia", Utilidades.diaActual());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_PRESTAMOS_HOY, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // A missing "estado", "datos" or row field raises JSONException, and
                            // the catch hides the dialog and shows a message.
                            int estado_pago = response.getInt("estado");
                            // Only estado 1 carries rows. Any other value shows the server's
                            // "mensaje" in an information toast.
                            if(estado_pago == 1){
                                JSONArray data = response.getJSONArray("datos");

                                double total_hoy = 0;

                                // One slot per row; an empty "datos" leaves an empty list and a
                                // total of 0.0.
                                ObjectItemData = new ObjectPrestamosHoy[data.length()];
                                for(int i = 0; i<data.length(); i++)
                                {
                                    JSONObject c = data.getJSONObject(i);
                                    Log.e("JSON", "JSON "+c.toString());
                                    // Each row must have nombre, tipo_prestamo, valor_prestamo and
                                    // hora. A missing field throws partway through, leaving
                                    // arraylist with the earlier rows and no new adapter.
                                    ObjectItemData[i] = new ObjectPrestamosHoy(c.getString("nombre"),c.getString("tipo_prestamo"), c.getString("valor_prestamo"), c.getString("hora"));

                                    // A separate instance for the same row goes into arraylist, so
                                    // the array and the displayed list never share objects.
                                    ObjectPrestamosHoy aux = new ObjectPrestamosHoy(c.getString("nombre"), c.getString("tipo_prestamo"), c.getString("valor_prestamo"),  c.getString("hora"));
                                    arraylist.add(aux);

                                    // Loan amounts come as strings and are added as a double; for
                                    // example, "300000" plus "150000" gives 450000.0. A double
                                    // holds every peso of a day's millions.
                                    total_hoy = total_hoy + Double.parseDouble(c.getString("valor_prestamo"));
                                }

                                // Pasamos el Objeto al List
                                cus = new CustomAdapterPrestamosHoy(getApplicationContext(),arraylist);
                                // Binds the Adapter to the ListView
                                listPrestamosHoy.setAdapter(cus);

                                // From ten million up, Double.toString yields exponent text such as
                                // "1.2E7" instead of plain digits; formatNumber reads it as well.
                                TotalPrestamos.setText(Utilidades.formatNumber(Double.toString(total_hoy)));
                                // The dialog closes once the list and the total are set.
                                hideDialog();

                            } else {
                                // A reply without "mensaje" throws and lands in the catch.
                                String mensaje = response.getString("mensaje");
                                MyDynamicToast.informationMessage(getApplicationContext(),mensaje);
                                hideDialog();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideDialog();
                            Log.i("Websocket", "Error "+e.getMessage());
                            // The exception message is appended directly after the prompt text,
                            // and the toast uses the activity as its context.
                            MyDynamicToast.errorMessage(PrestamosHoy.this, "Intentelo nuevamente"+e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Connection and HTTP errors arrive here: a log line, the dialog closed and a message.
                Log.i("Websocket", "Error "+error.getMessage());
                hideDialog();
                MyDynamicToast.errorMessage(PrestamosHoy.this, "Sin conexión");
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
     * isShowing guards keep repeated calls from dismissing or showing the dialog twice.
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
     * Gives true only when an active network exists and reports itself both available and
     * connected; with no network, getActiveNetworkInfo returns null and the method returns false.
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
     * One loan row as server strings. The constructor takes nombre, tipo_prestamo, valor_prestamo
     * and hora in that order.
     */
    public class ObjectPrestamosHoy {

        // Campos del objeto
        public String id;
        public String nombre;
        public String hora;
        public String valor_prestamo;
        public String tipo_prestamo;

        public ObjectPrestamosHoy(String nombre,String tipo_prestamo,String valor_prestamo, String hora) {
            this.nombre = nombre;
            this.tipo_prestamo = tipo_prestamo;
            this.valor_prestamo = valor_prestamo;
            this.hora = hora;
        }
    }

    /**
     * Keeps a row's four TextViews in the view's tag, so they are looked up only when the row is
     * first inflated.
     */
    class ViewHolder {
        TextView tvNombre, tvtipoPrestamo,tvHora, tvValorPrestamo;
    }

    /**
     * arraylist2 is the caller's list and is what the ListView shows; arraylist is a snapshot of
     * every row at construction and is the source that filter searches.
     */
    public class CustomAdapterPrestamosHoy extends BaseAdapter {

        LayoutInflater mInflater;
        private List<ObjectPrestamosHoy> arraylist2 = null;
        private ArrayList<ObjectPrestamosHoy> arraylist;

        public CustomAdapterPrestamosHoy(Context context, List<ObjectPrestamosHoy> results) {

            mInflater = LayoutInflater.from(context);
            this.arraylist2 = results;
            this.arraylist = new ArrayList<ObjectPrestamosHoy>();
            // References are copied, so the snapshot survives filter clearing arraylist2.
            this.arraylist.addAll(arraylist2);

        }

        @Override
        public int getCount() {
            // Counts the filtered rows.
            return arraylist2.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position as an Integer rather than the row; getItemId also returns the
            // position.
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
                // attachToRoot is false since the ListView adds the returned view itself.
                view = mInflater.inflate(R.layout.prestamo_hoy_row,viewGroup, false);
                holder.tvNombre = (TextView) view.findViewById(R.id.nombreCliente);
                holder.tvtipoPrestamo  = (TextView) view.findViewById(R.id.tipoPrestamo);
                holder.tvValorPrestamo  = (TextView) view.findViewById(R.id.valor_prestamo);
                holder.tvHora = (TextView) view.findViewById(R.id.hora_prestamo);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            Log.e("JSON", "Posicion"+i);
            holder.tvNombre.setText(arraylist2.get(i).nombre);
            // tipo_prestamo is shown exactly as received.
            holder.tvtipoPrestamo.setText(arraylist2.get(i).tipo_prestamo);
            // The amount string goes to formatNumber unchanged.
            holder.tvValorPrestamo.setText(Utilidades.formatNumber(arraylist2.get(i).valor_prestamo));
            holder.tvHora.setText(arraylist2.get(i).hora);

            return view;
        }

        // Filters the list by client name
        public void filter(String charText) {
            // Empty text puts every snapshot row back. Otherwise a row stays only if its
            // lowercased name contains the text; "ma" keeps names holding "ma", "Ma" or "MA".
            charText = charText.toLowerCase(Locale.getDefault());
            arraylist2.clear();
            if (charText.length() == 0) {
                arraylist2.addAll(arraylist);
            } else {
                for (ObjectPrestamosHoy wp : arraylist) {
                    if (wp.nombre.toLowerCase(Locale.getDefault()).contains(charText)) {
                        arraylist2.add(wp);
                    }
                }
            }
            // cus refers to this adapter and has been set before any call, because the watcher
            // checks it. invalidateViews forces the visible rows to redraw.
            cus.notifyDataSetChanged();
            listPrestamosHoy.invalidateViews();
        }

    }
}
