package com.pellaria.movil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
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
 * Lists the route's earlier clients (no loan "En Curso"), filtered by name; a row's context item
 * newPrestamoAnt opens a new loan for that client.
 */
public class ClientesAnt extends AppCompatActivity {

    /**
     * Non-cancelable spinner, shown from onCreate until the request's success or error callback
     * dismisses it, or dismissed at once when offline.
     */
    private ProgressDialog pDialog;
    public String IdRuta, nombre_ruta;
    public EditText editsearch;
    public ListView listClientesAnt;
    public CustomAdapterClientesAnt cus;
    /** The rows shown; the adapter's filter rewrites this same list. */
    ArrayList<ObjectClienteAnt> arraylist = new ArrayList<ObjectClienteAnt>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clientes_ant);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        editsearch = (EditText) findViewById(R.id.cl_ant_buscar);
        listClientesAnt = (ListView) findViewById(R.id.listClientesAnt);

        // The launching intent must carry id_ruta and name_ruta. IdRuta goes into the request URL,
        // and both values are forwarded to NuevoPrestamoAnt.
        Bundle extras = getIntent().getExtras();
        IdRuta = extras.getString("id_ruta");
        nombre_ruta = extras.getString("name_ruta");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(nombre_ruta);

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Consultando ...");
        // Shown before the connectivity check so that both branches end by hiding it: the offline
        // branch right away, the online one in a callback.
        showDialog();
        if (Utilidades.isOnline(getApplicationContext())) {
            listarClientesAnt(IdRuta);
        } else {
            MyDynamicToast.informationMessage(getApplicationContext(), "No hay conexión a Internet");
            hideDialog();
        }
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listClientesAnt);

        editsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // cus stays null until the first successful response, so typing before the list
                // arrives, or after a failed request, filters nothing.
                if (cus != null) {
                    // Each edit refilters from the adapter's full copy, so deleting characters
                    // brings hidden rows back.
                    cus.filter(editsearch.getText().toString());
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The inflated menu_context also holds newPrestamo and updatePosicion, which are hidden
        // here. newPrestamoAnt is the item acted on in onContextItemSelected.
        getMenuInflater().inflate(R.menu.menu_context, menu);
        menu.findItem(R.id.newPrestamo).setVisible(false);
        menu.findItem(R.id.updatePosicion).setVisible(false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getItemId() == R.id.newPrestamoAnt) {
            Intent i = new Intent(this, NuevoPrestamoAnt.class);
            Bundle b = new Bundle();
            b.putString("id_ruta", IdRuta);
            b.putString("name_ruta", nombre_ruta);
            // info.position indexes the filtered list, which is the list on screen, so the id is
            // that of the pressed row.
            b.putString("cliente_id", arraylist.get(info.position).id);
            i.putExtras(b);
            startActivity(i);
            // Finishing removes this list from the back stack, so leaving NuevoPrestamoAnt does
            // not land back here.
            finish();
            return true;
        }
        // Items other than newPrestamoAnt fall through to the default handling.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void listarClientesAnt(String id_ruta) {
        // A GET with the route id appended to the base URL, so route 7 asks for URL_CLIENTES_ANT +
        // "7". The request carries the header added in getHeaders.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, AppConfig.URL_CLIENTES_ANT + id_ruta, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // estado 1 means the rows are in datos. Any other value shows the
                            // server's mensaje and leaves the list as it was.
                            if (response.getInt("estado") == 1) {
                                JSONArray datos = response.getJSONArray("datos");
                                // Cleared before refilling, so a repeated load does not duplicate
                                // rows.
                                arraylist.clear();
                                for (int i = 0; i < datos.length(); i++) {
                                    JSONObject c = datos.getJSONObject(i);
                                    // Each entry must have id, nombre and telefono. A missing key
                                    // throws JSONException, which ends the loop with some rows
                                    // added to arraylist but no new adapter set.
                                    arraylist.add(new ObjectClienteAnt(c.getString("id"), c.getString("nombre"), c.getString("telefono")));
                                }
                                cus = new CustomAdapterClientesAnt(getApplicationContext(), arraylist);
                                listClientesAnt.setAdapter(cus);
                            } else {
                                MyDynamicToast.informationMessage(getApplicationContext(), response.getString("mensaje"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after both the parsed and the malformed-response paths, so the
                        // spinner goes away in either case.
                        hideDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, whether a network error or an HTTP error status, shows the
                // same message.
                MyDynamicToast.errorMessage(ClientesAnt.this, "Sin conexión");
                hideDialog();
            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Sends AppConfig.Autorizacion under the header name Autorizacion, as every
                // request in these screens does.
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(req);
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

    /**
     * One row's data as parsed from the response. Its id is the value passed on as cliente_id.
     */
    public class ObjectClienteAnt {
        public String id, nombre, telefono;

        public ObjectClienteAnt(String id, String nombre, String telefono) {
            this.id = id;
            this.nombre = nombre;
            this.telefono = telefono;
        }
    }

    public class CustomAdapterClientesAnt extends BaseAdapter {
        LayoutInflater mInflater;
        private List<ObjectClienteAnt> arraylist2;
        private ArrayList<ObjectClienteAnt> todos = new ArrayList<ObjectClienteAnt>();

        public CustomAdapterClientesAnt(Context context, List<ObjectClienteAnt> results) {
            mInflater = LayoutInflater.from(context);
            arraylist2 = results;
            todos.addAll(results);
        }

        public int getCount() {
            // Counts the filtered list, so the ListView shows only matches.
            return arraylist2.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // Reuses a recycled row view when the ListView offers one and inflates
                // cliente_ant_row otherwise.
                view = mInflater.inflate(R.layout.cliente_ant_row, parent, false);
            }
            ((TextView) view.findViewById(R.id.nombreCliente)).setText(arraylist2.get(position).nombre);
            ((TextView) view.findViewById(R.id.tel_cliente_x)).setText(arraylist2.get(position).telefono);
            return view;
        }

        public void filter(String charText) {
            // Both sides are lower-cased with the default locale, so matching ignores case and
            // "ana" matches "Mariana". An empty query matches every name, since any string
            // contains the empty string.
            charText = charText.toLowerCase(Locale.getDefault());
            arraylist2.clear();
            for (ObjectClienteAnt wp : todos) {
                if (wp.nombre.toLowerCase(Locale.getDefault()).contains(charText)) {
                    arraylist2.add(wp);
                }
            }
            // Tells the ListView to redraw from the rewritten list.
            notifyDataSetChanged();
        }
    }
}
