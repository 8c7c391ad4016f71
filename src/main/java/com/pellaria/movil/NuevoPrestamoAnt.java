/*
 * Runs a screen that registers a new loan for a client who already had one, prefilled from that
 * client's last loan. On creation it reads the route and client from the intent extras and the
 * rate, maximum amount and interest flag from the session. It then wires a keystroke filter that
 * caps the number of installments by loan type and starts a GET request for the client's loan
 * data. A client whose last loan is "En Curso" is blocked through the shared cliente_activo flag.
 * The register button checks the input, shows a summary dialog, and on confirmation posts a JSON
 * loan record and returns to the loan list.
 */
package com.pellaria.movil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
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

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NuevoPrestamoAnt extends AppCompatActivity {

    /**
     * Route and client ids arrive as intent extras; g_t_max and g_t_interes come from the session,
     * and g_int_activo decides whether the rate comes from the session or from spinner_int.
     */
    public String IdRuta,nombre_ruta, posicion_g, cliente_id, g_t_max, g_t_interes, g_int_activo;
    /**
     * cliente_activo is set only by the loan-data lookup and blocks registration; refinanciado is
     * copied into the posted JSON as is.
     */
    public Boolean cliente_activo = false,refinanciado=false;
    public Spinner spinner_int, spinnerAnt;
    public LinearLayout div_checkboxesAnt;
    public TextView labelDate;
    public DatePicker dataPickerAnt;
    private EditText p_posicionAnt,p_valorprestamoAnt, p_numcuotasAnt;
    private Button btnNPrestamoAnt;
    private TextView text_int;
    private SessionManager session;
    private ProgressDialog pDialog;
    public Menu menu;
    /**
     * Per-weekday flags, each "0" or "1", toggled by onCheckboxClicked and joined Monday to Sunday
     * into dias_prestamo when the loan is posted.
     */
    public String Lunes_var, Martes_var, Miercoles_var, Jueves_var, Viernes_var, Sabado_var, Domingo_var;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuevo_prestamo_ant);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        session = new SessionManager(getApplicationContext());
        // The default rate and the maximum amount are read once here; the click handler later
        // compares and computes against these strings.
        g_t_interes = SessionManager.getPrefIntRuta();
        g_t_max = SessionManager.getPrefMaxPrestamo();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Nuevo Prestamo");
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        // The launching intent must carry id_ruta, name_ruta and cliente_id; refinanciado is
        // optional and stays false when absent.
        Bundle datos = this.getIntent().getExtras();
        IdRuta = datos.getString("id_ruta");
        nombre_ruta = datos.getString("name_ruta");
        cliente_id = datos.getString("cliente_id");
        if(datos.containsKey("refinanciado")){
            refinanciado = datos.getBoolean("refinanciado");
        }

        // All weekdays start unselected, so a "Personalizado" loan cannot be confirmed until at
        // least one checkbox sets its flag to "1".
        Lunes_var = "0";
        Martes_var = "0";
        Miercoles_var = "0";
        Jueves_var = "0";
        Viernes_var = "0";
        Sabado_var = "0";
        Domingo_var = "0";

        div_checkboxesAnt = (LinearLayout) findViewById(R.id.div_checkbox);

        spinnerAnt = (Spinner) findViewById(R.id.p_tipoprestamo);
        spinner_int = (Spinner) findViewById(R.id.p_valorinteres_select);

        btnNPrestamoAnt = (Button) findViewById(R.id.btnRegisterPrestamoAnt);
        p_posicionAnt = (EditText) findViewById(R.id.p_posicion);
        p_valorprestamoAnt = (EditText) findViewById(R.id.p_valorprestamo);
        p_valorprestamoAnt.addTextChangedListener(new NumberTextWatcherForThousand(p_valorprestamoAnt));
        p_numcuotasAnt = (EditText) findViewById(R.id.p_numcuotas);
        dataPickerAnt = (DatePicker) findViewById(R.id.datePicker);
        labelDate = (TextView) findViewById(R.id.labelDate);
        text_int = (TextView) findViewById(R.id.text_int);

        // Limita el numero de cuotas segun el tipo de prestamo
        p_numcuotasAnt.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                try {
                    // The candidate value is the current text with the replaced range swapped for
                    // the typed characters; for "Lunes a Viernes", "3" followed by "1" gives 31,
                    // which is over 30 and rejected.
                    int input = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
                    // The spinner is read on every keystroke, so the limit always matches the type
                    // selected at that moment.
                    String tipo_prestamo = spinnerAnt.getSelectedItem().toString();
                    // Daily and custom types allow up to 30 installments, weekly and Sunday types
                    // 4, fortnightly 2 and monthly 1; any other type name has no limit.
                    if ((tipo_prestamo.equals("Lunes a Viernes") || tipo_prestamo.equals("Lunes a Sabado") || tipo_prestamo.equals("Lunes a Domingo") || tipo_prestamo.equals("Personalizado")) && input > 30) {
                        return "";
                    }else if ((tipo_prestamo.equals("Semanal") || tipo_prestamo.equals("Dominical")) && input > 4) {
                        return "";
                    }else if (tipo_prestamo.equals("Quincenal") && input > 2) {
                        return "";
                    }else if (tipo_prestamo.equals("Mensual") && input > 1) {
                        return "";
                    }
                    // Return null if no error
                    return null;
                } catch (NumberFormatException nfe) { }
                // Text that does not parse as an integer, such as the empty result of deleting
                // every digit, is accepted.
                return null;
            }
        }});

        Calendar calendar = Calendar.getInstance();
        // Moving back one day and then forward 17 lets the picker run from yesterday to 16 days
        // after today.
        calendar.add(Calendar.DATE, -1);
        long minDate = calendar.getTimeInMillis();
        calendar.add(Calendar.DATE,  17);
        long maxDate = calendar.getTimeInMillis();
        dataPickerAnt.setMinDate(minDate);
        dataPickerAnt.setMaxDate(maxDate);

        // Must run before the register button can be pressed, since the click handler reads
        // g_int_activo to choose the rate source.
        consultaTasaInteresAnt();

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.tipo_prestamo, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAnt.setAdapter(adapter);

        ArrayAdapter<CharSequence> adapterInt = ArrayAdapter.createFromResource(this, R.array.tasas_interes, android.R.layout.simple_spinner_item);
        adapterInt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_int.setAdapter(adapterInt);

        btnNPrestamoAnt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String numcuotas_s = p_numcuotasAnt.getText().toString().trim();
                final String tipo_prestamo_s = spinnerAnt.getSelectedItem().toString();
                final String posicion = p_posicionAnt.getText().toString();
                // Commas are stripped so that a grouped entry such as 1,500,000 parses as 1500000.
                final String valor_s = p_valorprestamoAnt.getText().toString().replaceAll("\\,", "");
                // Any flag value other than "0" takes the rate from spinner_int, which
                // consultaTasaInteresAnt makes visible only for "1".
                final String tasa = g_int_activo.equals("0") ? g_t_interes : spinner_int.getSelectedItem().toString();

                // The maximum check runs before the empty-field check; with a maximum of 500000,
                // an entry of 600000 is refused here even if other fields are blank.
                if (!valor_s.isEmpty() && Float.parseFloat(valor_s) > Float.parseFloat(g_t_max)) {
                    new PromptDialog(NuevoPrestamoAnt.this)
                            .setDialogType(2)
                            .setAnimationEnable(true)
                            .setTitleText("No se puede registrar!")
                            .setContentText("El total a prestar excede el maximo permitido.")
                            .setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                                @Override
                                public void onClick(PromptDialog dialog) {
                                    dialog.dismiss();
                                }
                            }).show();
                }else if (!posicion.isEmpty() && !tasa.isEmpty() && !valor_s.isEmpty() && !numcuotas_s.isEmpty() && Integer.parseInt(numcuotas_s) > 0) {

                        // A fresh summary dialog is built on every click, so its buttons and
                        // listeners never carry over from an earlier attempt.
                        final Dialog dialogInfo = new Dialog(NuevoPrestamoAnt.this);
                        dialogInfo.setContentView(R.layout.prestamo_view);
                        dialogInfo.getWindow().setLayout( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT );
                        dialogInfo.setTitle("Validar Prestamo");

                        // Flat interest on the principal: 100000 at rate 20 gives interest 20000,
                        // total 120000, and with 24 installments a cuota of 5000.
                        float valorinteres_s = Float.parseFloat(valor_s) * Float.parseFloat(tasa) / 100;
                        float valortotal_s = Float.parseFloat(valor_s) + valorinteres_s;
                        float valorcuota_s = valortotal_s / Integer.parseInt(numcuotas_s);

                        TextView p_valorprestado = (TextView) dialogInfo.findViewById(R.id.p_valorprestado);
                        TextView p_valortotal = (TextView) dialogInfo.findViewById(R.id.p_valortotal);
                        TextView p_valorcuota = (TextView) dialogInfo.findViewById(R.id.p_valorcuota);
                        final TextView v_numcuotas = (TextView) dialogInfo.findViewById(R.id.v_num_cuota);
                        final TextView v_fecha_inicio = (TextView) dialogInfo.findViewById(R.id.v_fecha_inicio);
                        Button btnCancelar = (Button) dialogInfo.findViewById(R.id.btnCancelar);
                        Button btnRegisterPrestamo = (Button) dialogInfo.findViewById(R.id.btnRegisterPrestamo);
                        p_valortotal.setText("" + Utilidades.formatNumberInt(Float.toString(valortotal_s)));
                        p_valorcuota.setText("" + Utilidades.formatNumber(Float.toString(valorcuota_s)));
                        v_numcuotas.setText(numcuotas_s);
                        p_valorprestado.setText("" + Utilidades.formatNumberInt(valor_s));
                        // DatePicker months are zero-based, hence the +1; month and day are not
                        // zero-padded.
                        String fechaInicio = dataPickerAnt.getYear() + "-" + (dataPickerAnt.getMonth() + 1) + "-" + dataPickerAnt.getDayOfMonth();
                        // For the three daily types the picker is hidden, so the value from
                        // Utilidades.diaSiguiente() replaces the picked date.
                        fechaInicio = tipo_prestamo_s.equals("Lunes a Viernes") ? Utilidades.diaSiguiente() : fechaInicio;
                        fechaInicio = tipo_prestamo_s.equals("Lunes a Sabado") ? Utilidades.diaSiguiente() : fechaInicio;
                        fechaInicio = tipo_prestamo_s.equals("Lunes a Domingo") ? Utilidades.diaSiguiente() : fechaInicio;
                        v_fecha_inicio.setText(fechaInicio);

                        btnCancelar.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialogInfo.dismiss();
                            }
                        });

                        // A custom loan with no weekday ticked gets a warning and the dialog is
                        // never shown, so its register button cannot be reached.
                        if (tipo_prestamo_s.equals("Personalizado")) {
                            if (Lunes_var.equals("0") && Martes_var.equals("0") && Miercoles_var.equals("0")
                                    && Jueves_var.equals("0") && Viernes_var.equals("0") && Sabado_var.equals("0") && Domingo_var.equals("0")) {
                                MyDynamicToast.warningMessage(NuevoPrestamoAnt.this, "Seleccione un dia para su prestamo personalizado!");
                            } else {
                                dialogInfo.show();
                            }
                        } else {
                            dialogInfo.show();
                        }

                        btnRegisterPrestamo.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The date is rebuilt here from the picker with the same rules as
                                // the summary, so the posted start date matches what was
                                // displayed.
                                dialogInfo.dismiss();

                                // Flags are joined Monday to Sunday, so Monday and Wednesday give
                                // "1,0,1,0,0,0,0"; hiding the checkboxes for other types does not
                                // reset them, so earlier ticks are still sent.
                                String dias_prestamo = Lunes_var + "," + Martes_var + "," + Miercoles_var + "," + Jueves_var + "," + Viernes_var + "," + Sabado_var + "," + Domingo_var;
                                String inicio_cobro = (dataPickerAnt.getYear() + "-" + (dataPickerAnt.getMonth() + 1) + "-" + dataPickerAnt.getDayOfMonth());
                                inicio_cobro = tipo_prestamo_s.equals("Lunes a Viernes") ? Utilidades.diaSiguiente() : inicio_cobro;
                                inicio_cobro = tipo_prestamo_s.equals("Lunes a Sabado") ? Utilidades.diaSiguiente() : inicio_cobro;
                                inicio_cobro = tipo_prestamo_s.equals("Lunes a Domingo") ? Utilidades.diaSiguiente() : inicio_cobro;

                                JSONObject jsonRegPrestamo = new JSONObject();
                                try {
                                    jsonRegPrestamo.put("posicion", posicion);
                                    jsonRegPrestamo.put("inicio_cobro", inicio_cobro);
                                    jsonRegPrestamo.put("id_cliente", cliente_id);
                                    jsonRegPrestamo.put("id_usuario", SessionManager.getIdUserRuta());
                                    jsonRegPrestamo.put("valor_prestamo", valor_s);
                                    jsonRegPrestamo.put("tasa_interes", tasa);
                                    jsonRegPrestamo.put("valor_interes", valorinteres_s);
                                    jsonRegPrestamo.put("tipo_prestamo", tipo_prestamo_s);
                                    jsonRegPrestamo.put("valor_total", valortotal_s);
                                    // A new loan starts with its outstanding balance equal to its
                                    // full total.
                                    jsonRegPrestamo.put("saldo_prestamo", valortotal_s);
                                    jsonRegPrestamo.put("num_cuotas", numcuotas_s);
                                    jsonRegPrestamo.put("dias_prestamo", dias_prestamo);
                                    jsonRegPrestamo.put("id_ruta", IdRuta);
                                    jsonRegPrestamo.put("valor_cuota", valorcuota_s);
                                    jsonRegPrestamo.put("fecha_hora", Utilidades.dateTimeActual());
                                    jsonRegPrestamo.put("id_user_registra", session.getIdUser());
                                    jsonRegPrestamo.put("refinanciado", refinanciado);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Log.e("JSON ENVIADO", jsonRegPrestamo.toString());
                                // The request goes out only when Utilidades.isOnline reports a
                                // connection; otherwise hideDialog is harmless because it
                                // dismisses only a dialog that is showing.
                                if (Utilidades.isOnline(getApplicationContext())) {
                                    registrarprestamo(jsonRegPrestamo);
                                } else {
                                    MyDynamicToast.informationMessage(getApplicationContext(), "No hay conexión a Internet");
                                    hideDialog();
                                }

                            }
                        });
                } else {
                    MyDynamicToast.warningMessage(NuevoPrestamoAnt.this, "Ingrese todos los campos");
                }
            }
        });

        spinnerAnt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Installments are cleared on every type change because the limit enforced by the
                // input filter depends on the type.
                p_numcuotasAnt.setText("");

                // Only "Personalizado" shows the weekday checkboxes; the daily types then hide the
                // date picker, and the periodic types show it again.
                if (spinnerAnt.getSelectedItem().toString().equals("Personalizado")) {
                    div_checkboxesAnt.setVisibility(View.VISIBLE);
                    dataPickerAnt.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE);
                }else{
                    div_checkboxesAnt.setVisibility(View.GONE);
                    dataPickerAnt.setVisibility(View.GONE);
                    labelDate.setVisibility(View.GONE);
                }
                if (spinnerAnt.getSelectedItem().toString().equals("Lunes a Viernes")) {
                    dataPickerAnt.setVisibility(View.GONE);
                    labelDate.setVisibility(View.GONE);
                }
                if (spinnerAnt.getSelectedItem().toString().equals("Lunes a Sabado")) {
                    dataPickerAnt.setVisibility(View.GONE);
                    labelDate.setVisibility(View.GONE);
                }
                if (spinnerAnt.getSelectedItem().toString().equals("Lunes a Domingo")) {
                    dataPickerAnt.setVisibility(View.GONE);
                    labelDate.setVisibility(View.GONE);
                }
                if (spinnerAnt.getSelectedItem().toString().equals("Quincenal")) {
                    dataPickerAnt.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE);
                }
                if (spinnerAnt.getSelectedItem().toString().equals("Mensual")) {
                    dataPickerAnt.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE);
                }
                if (spinnerAnt.getSelectedItem().toString().equals("Semanal")) {
                    dataPickerAnt.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE);
                }
                if (spinnerAnt.getSelectedItem().toString().equals("Dominical")) {
                    dataPickerAnt.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // The progress dialog is shown before the lookup so that every path of datosPrestamo,
        // including the offline branch below, can dismiss it.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Consultando ...");
        showDialog();
        if (Utilidades.isOnline(getApplicationContext())) {
            // Obteniendo datos del prestamo
            datosPrestamo(cliente_id);
        } else {
            MyDynamicToast.informationMessage(getApplicationContext(), "No hay conexión a Internet");
            hideDialog();
        }

    }

    /**
     * Sets the matching weekday flag to "1" when its checkbox is checked and to "0" when
     * unchecked; views with other ids change nothing.
     */
    public void onCheckboxClicked(View view) {
        // Rellenamos estado del checkbox
        boolean checked = ((CheckBox) view).isChecked();
        // Comprobamos que checkbox ha cambiado
        switch (view.getId()){
            case R.id.checkbox_lunes:
                if (checked) {
                    Lunes_var = "1";
                }else {
                    Lunes_var = "0";
                }
                break;
            case R.id.checkbox_martes:
                if (checked) {
                    Martes_var = "1";
                }else {
                    Martes_var = "0";
                }
                break;
            case R.id.checkbox_miercoles:
                if (checked) {
                    Miercoles_var = "1";
                }else {
                    Miercoles_var = "0";
                }
                break;
            case R.id.checkbox_jueves:
                if (checked) {
                    Jueves_var = "1";
                }else {
                    Jueves_var = "0";
                }
                break;
            case R.id.checkbox_viernes:
                if (checked) {
                    Viernes_var = "1";
                }else {
                    Viernes_var = "0";
                }
                break;
            case R.id.checkbox_sabado:
                if (checked) {
                    Sabado_var = "1";
                }else {
                    Sabado_var = "0";
                }
                break;
            case R.id.checkbox_domingo:
                if (checked) {
                    Domingo_var = "1";
                }else {
                    Domingo_var = "0";
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu reference is kept in a field, and five items from the shared main menu are
        // hidden on this screen.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.loadCliente).setVisible(false);
        menu.findItem(R.id.newRg).setVisible(false);
        menu.findItem(R.id.menu_prestamo).setVisible(false);
        menu.findItem(R.id.loadCobrosHoy).setVisible(false);
        menu.findItem(R.id.loadAllPrestamos).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item logs the user out instead of opening settings.
        if (id == R.id.action_settings) {
            logoutUser();
            return true;
        }
        // Up navigation returns to the loan list for the same route; this branch does not return,
        // so the superclass handler also runs.
        if (id == android.R.id.home) {
            Intent intent = new Intent(NuevoPrestamoAnt.this, list_Prestamos.class);
            Bundle bundle = new Bundle();//Guardaremos los datos que queremos pasar en un objeto bundle
            bundle.putString("name_ruta", nombre_ruta);
            bundle.putString("id_ruta", IdRuta);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Session preferences are cleared before LoginActivity starts, and this screen is finished so
     * Back cannot return to it.
     */
    private void logoutUser() {
        SessionManager.deletePreferences();
        Intent intent = new Intent(NuevoPrestamoAnt.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void registrarprestamo(final JSONObject JSON) {

        // This flag is set only when the datosPrestamo response reports a loan "En Curso", so it
        // is still false if that lookup has not answered yet.
        if(cliente_activo){
            new PromptDialog(NuevoPrestamoAnt.this)
                    .setDialogType(2)
                    .setAnimationEnable(true)
                    .setTitleText("No se puede registrar!")
                    .setContentText("El cliente tiene un prestamo Activo.")
                    .setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                        @Override
                        public void onClick(PromptDialog dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    }).show();
        }else{
            pDialog.setMessage("Consultando ...");
            showDialog();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_NUEVO_PRESTAMO_ANT, JSON, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    hideDialog();
                    try {
                        // Server status codes: 1 means registered, 19 a device date problem, 18 a
                        // blocked user, and any other value shows the server's "mensaje".
                        int estado = response.getInt("estado");
                        if (estado == 1) {
                            MyDynamicToast.successMessage(NuevoPrestamoAnt.this, "Prestamo registrado");
                            // On success the list screen is opened with the route name and id, and
                            // this screen is finished.
                            Intent intent = new Intent(NuevoPrestamoAnt.this, list_Prestamos.class);
                            Bundle bundle = new Bundle();//Guardaremos los datos que queremos pasar en un objeto bundle
                            bundle.putString("name_ruta", nombre_ruta);
                            bundle.putString("id_ruta", IdRuta);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            finish();
                        } else if (estado == 19) {
                            new PromptDialog(NuevoPrestamoAnt.this)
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
                            new PromptDialog(NuevoPrestamoAnt.this)
                                    .setDialogType(4)
                                    .setAnimationEnable(true)
                                    .setTitleText("Usuario Bloqueado")
                                    .setContentText("Por favor contacte el administrador")
                                    .setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                                        @Override
                                        public void onClick(PromptDialog dialog) {
                                            dialog.dismiss();
                                            // Logs out and finishes this activity once the
                                            // message is accepted.
                                            logoutUser();
                                        }
                                    }).show();
                        } else {
                            MyDynamicToast.errorMessage(NuevoPrestamoAnt.this, response.getString("mensaje"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The exception message is appended directly after the prompt text, with
                        // no separator.
                        MyDynamicToast.errorMessage(NuevoPrestamoAnt.this, "Intentelo nuevamente" + e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any network or server error shows the same "Sin conexión" message and
                    // dismisses the progress dialog.
                    MyDynamicToast.errorMessage(NuevoPrestamoAnt.this, "Sin conexión");
                    hideDialog();
                }
            }) {
                /** Passing some request headers * */
                @Override
                public Map getHeaders() throws AuthFailureError {
                    HashMap headers = new HashMap();
                    headers.put("Autorizacion", AppConfig.Autorizacion);
                    return headers;
                }
            };
            // Uses the default timeout with zero retries, so a POST that times out is not sent a
            // second time by Volley.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue2(jsonObjectRequest);
        }

    }

    /**
     * showDialog and hideDialog check isShowing first, so they can be called repeatedly on any
     * path without showing twice or dismissing an absent dialog.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Reads the interest-active flag from the session into g_int_activo; the rate spinner and its
     * label are made visible only for "1" and are never hidden here.
     */
    private void consultaTasaInteresAnt() {
        g_int_activo = SessionManager.getPrefIntActivo();

        if (g_int_activo.equals("1")) {
            text_int.setVisibility(View.VISIBLE);
            spinner_int.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the client's last loan with a GET on the info URL plus the client id, prefills type,
     * amount, installments and position, and marks the client active when that loan is still "En
     * Curso".
     */
    private void datosPrestamo(final String idCliente) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, AppConfig.URL_INFO_PRESTAMO + idCliente, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int estado = response.getInt("estado");
                    if (estado == 1) {

                        JSONArray jsonArray = response.getJSONArray("datos");
                        // Only the first entry of "datos" is used.
                        JSONObject datos = jsonArray.getJSONObject(0);
                        ArrayAdapter myAdap = (ArrayAdapter) spinnerAnt.getAdapter();
                        int spinnerPosition = myAdap.getPosition(datos.getString("tipo_prestamo"));
                        // The type change posts onItemSelected, which clears the cuotas; they
                        // are set in a post queued after it so that the last loan's count stays.
                        spinnerAnt.setSelection(spinnerPosition, false);
                        // The amount text passes through the thousand-separator watcher attached
                        // in onCreate.
                        p_valorprestamoAnt.setText(datos.getString("valor_prestamo"));
                        final String numCuotas = datos.getString("num_cuotas");
                        p_numcuotasAnt.post(new Runnable() {
                            @Override
                            public void run() {
                                p_numcuotasAnt.setText(numCuotas);
                            }
                        });
                        // The position comes from the session, not from the response.
                        p_posicionAnt.setText(SessionManager.getPosPrestamo());
                        // The progress dialog is dismissed before the active-loan check so that
                        // the blocking prompt is not covered.
                        hideDialog();
                        if (datos.getString("estado").equals("En Curso")){
                            cliente_activo = true;
                            // Accepting this prompt finishes the screen, so no loan can be entered
                            // for a client whose loan is still running.
                            new PromptDialog(NuevoPrestamoAnt.this)
                                    .setDialogType(2)
                                    .setAnimationEnable(true)
                                    .setTitleText("No se puede registrar!")
                                    .setContentText("El cliente tiene un prestamo Activo.")
                                    .setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                                        @Override
                                        public void onClick(PromptDialog dialog) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }).show();
                        }
                    } else {
                        // A status other than 1 shows the server's "mensaje" and leaves the form
                        // empty for manual entry.
                        MyDynamicToast.informationMessage(getApplicationContext(), response.getString("mensaje"));
                        hideDialog();
                    }
                } catch (JSONException e) {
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
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        // Unlike the registration POST, this GET keeps its request's default retry policy.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);

    }

}
