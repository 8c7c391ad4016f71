/*
 * A form screen for a new loan: it collects the client's data and the loan terms, shows a preview
 * of interest, total and installment, and posts the loan as JSON to the server. onCreate reads the
 * route id, route name and position from the intent extras, and reads the rate, the maximum and
 * the interest-selection flag from the session. It then wires the inputs and listeners. The
 * register button validates the form, computes the amounts and opens a preview dialog; its confirm
 * button builds the payload and calls registrarprestamo when online. Seven weekday flags, set by
 * onCheckboxClicked, are shared with that payload, and the server's estado code chooses between
 * returning to list_Prestamos, showing a prompt or logging out.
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
import android.view.Window;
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
import com.hbb20.CountryCodePicker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NuevoPrestamo extends AppCompatActivity {
    private Button btnNPrestamo;
    private EditText p_posicion, p_clienteId, p_telefono, p_telefono2, p_nombrecliente, p_direccion,p_direccion2, p_valorprestamo, p_numcuotas;
    private SessionManager session;
    private ProgressDialog pDialog;
    /**
     * IdRuta, nombre_ruta and posicion_g come from the intent extras; g_t_interes, g_t_max and
     * g_int_activo come from the session. The seven day variables hold "1" or "0" and are joined
     * in Monday-to-Sunday order into dias_prestamo when the loan is sent.
     */
    public String IdRuta,nombre_ruta,posicion_g,g_t_interes,g_t_max,g_int_activo,Domingo_var,Lunes_var,Martes_var,Miercoles_var,Jueves_var,Viernes_var,Sabado_var;
    public Spinner spinner,spinner_int;
    public Menu menu;
    public LinearLayout div_checkboxes;
    public DatePicker dataPicker;
    public TextView labelDate;
    private TextView text_int;
    CountryCodePicker ccp,ccp2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuevo_prestamo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Nuevo Prestamo");
        session = new SessionManager(getApplicationContext());
        g_t_interes=session.getPrefIntRuta();
        g_t_max=session.getPrefMaxPrestamo();
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        // The launching intent must carry extras, and posicion must parse as an integer further
        // down, or onCreate throws.
        Bundle datos = this.getIntent().getExtras();
        IdRuta = datos.getString("id_ruta");
        nombre_ruta= datos.getString("name_ruta");
        posicion_g=datos.getString("posicion");

        // Every day flag starts at "0", so a Personalizado loan with no checkbox ticked can be
        // detected on the register click.
        Lunes_var="0";
        Martes_var="0";
        Miercoles_var="0";
        Jueves_var="0";
        Viernes_var="0";
        Sabado_var="0";
        Domingo_var="0";
        div_checkboxes=findViewById(R.id.div_checkbox);
        spinner=findViewById(R.id.p_tipoprestamo);
        spinner_int=findViewById(R.id.p_valorinteres_select);
        btnNPrestamo=(Button)findViewById(R.id.btnRegisterPrestamo);
        p_posicion=findViewById(R.id.p_posicion);
        p_nombrecliente=findViewById(R.id.p_nombre_cliente);
        p_clienteId=findViewById(R.id.p_clienteId);
        p_telefono=findViewById(R.id.p_telefono);
        p_telefono2=findViewById(R.id.p_telefono2);
        ccp=(CountryCodePicker)findViewById(R.id.ccp);
        ccp2=(CountryCodePicker)findViewById(R.id.ccp2);
        p_direccion=findViewById(R.id.p_direccion);
        p_direccion2=findViewById(R.id.p_direccion2);
        p_valorprestamo=findViewById(R.id.p_valorprestamo);
        // The amount field gets thousands separators as it is typed; the click handler strips the
        // commas before parsing.
        p_valorprestamo.addTextChangedListener(new NumberTextWatcherForThousand(p_valorprestamo));
        p_numcuotas=findViewById(R.id.p_numcuotas);
        dataPicker=findViewById(R.id.datePicker);
        labelDate=findViewById(R.id.labelDate);

        // Set a filter on the field p_numcuotas
        p_numcuotas.setFilters( new InputFilter[]{new InputFilter() { @Override public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { try { int input = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length())); String tipo_prestamo=spinner.getSelectedItem().toString();
            // The filter splices the new input into the current text at dstart..dend and parses
            // the result. Returning "" rejects the edit and returning null accepts it. The caps
            // are 30 for the three weekday types and Personalizado, 4 for Semanal and Dominical, 2
            // for Quincenal and 1 for Mensual. For example, with Quincenal and "2" already typed,
            // adding "5" gives 25 > 2 and is rejected. Text that is empty or not numeric throws
            // NumberFormatException, which is swallowed, so such edits are accepted.
            if((tipo_prestamo.equals("Lunes a Viernes") || tipo_prestamo.equals("Lunes a Sabado") || tipo_prestamo.equals("Lunes a Domingo") || tipo_prestamo.equals("Personalizado")) && input > 30 ) {
                return ""; } if( (tipo_prestamo.equals("Semanal") || tipo_prestamo.equals("Dominical")) && input > 4) { return ""; } if(tipo_prestamo.equals("Quincenal") && input > 2) { return ""; } if(tipo_prestamo.equals("Mensual") && input > 1) { return ""; } } catch (NumberFormatException nfe) { }
            return null; } } });

        //  Fecha minima y maxima para volver a salir a cobro
        Calendar c = Calendar.getInstance();
        // The picker range runs from yesterday to sixteen days ahead, because 17 is added after
        // stepping back one day. If today is the 10th, the allowed dates run from the 9th to the
        // 26th.
        c.add(Calendar.DATE, -1);
        long minDate = c.getTimeInMillis();
        c.add(Calendar.DATE, 17);
        long maxDate = c.getTimeInMillis();
        dataPicker.setMinDate(minDate);
        dataPicker.setMaxDate(maxDate);

        text_int=findViewById(R.id.text_int);
        ccp.registerCarrierNumberEditText(p_telefono);
        ccp2.registerCarrierNumberEditText(p_telefono2);
        // This must run before any register click, because the click handler reads g_int_activo,
        // which is only set here; text_int has already been looked up just above.
        consultaTasaInteres();

        // The new loan's position is one past the position passed in, so an extra of "7" shows
        // "8".
        int positionNew = Integer.parseInt(posicion_g) + 1; p_posicion.setText(""+positionNew);

        // The filter, the click handler and the selection listener compare the selected item with
        // literal labels, so the entries in the tipo_prestamo array must match those strings
        // exactly.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.tipo_prestamo,android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Entries of the tasas_interes array are later parsed with Float.parseFloat, so each must
        // be a plain number.
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this,R.array.tasas_interes,android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_int.setAdapter(adapter2);

        // Crear prestamo
        btnNPrestamo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String nombrecliente_s = p_nombrecliente.getText().toString().trim();
                final String telefono_s = ccp.getFullNumber();
                final String telefono_s2 = ccp2.getFullNumber();
                final String direccion_s = p_direccion.getText().toString().trim();
                final String direccion_s2 = p_direccion2.getText().toString().trim();
                // Commas are removed so the amount parses, e.g. "1,500,000" becomes "1500000".
                final String valor_s = p_valorprestamo.getText().toString().trim().replaceAll("\\,","");
                final String numcuotas_s = p_numcuotas.getText().toString().trim();
                final String identificacion = p_clienteId.getText().toString().trim();
                final String tipo_prestamo = spinner.getSelectedItem().toString();
                final String pos =p_posicion.getText().toString();
                // When the interest flag is "0", the session's fixed rate is used and the interest
                // spinner is ignored; any other value takes the rate from the spinner.
                final String valor_int = g_int_activo.equals("0") ? g_t_interes :spinner_int.getSelectedItem().toString();

                Log.e("FECHA ENVIADA",  Utilidades.diaSiguiente()  );

                // The maximum check comes first: a non-empty amount above g_t_max shows the error
                // prompt and stops there, before the required-field check. With g_t_max "1000000"
                // and an amount of 1500000, nothing else runs.
                if(!valor_s.isEmpty() && Float.parseFloat(valor_s) > Float.parseFloat(g_t_max) ){ final PromptDialog dialog = new PromptDialog(NuevoPrestamo.this); dialog.setDialogType(2).setAnimationEnable(true).setTitleText("No se puede registrar!").setContentText("El total a prestar excede el maximo permitido.").setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() { @Override public void onClick(PromptDialog dialog) { dialog.dismiss(); } }).show();
                } else if (!pos.isEmpty() && !valor_int.isEmpty() && !identificacion.isEmpty() && !nombrecliente_s.isEmpty()  && !telefono_s.isEmpty() && !direccion_s.isEmpty() && !valor_s.isEmpty() && !numcuotas_s.isEmpty() && Integer.parseInt(numcuotas_s) > 0) {
                    // This branch is reached only when position, rate, identification, name, first
                    // phone, first address, amount and installments are all non-empty and the
                    // installment count is above zero; the second phone and second address may be
                    // blank.
                    final Dialog dialog = new Dialog(NuevoPrestamo.this);
                    dialog.setContentView(R.layout.prestamo_view);
                    Window window = dialog.getWindow();
                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    dialog.setTitle( "Validar Prestamo" );

                    // Interest is amount × rate / 100, the total is amount + interest, and the
                    // installment is total / count. For example, 100000 at 20% gives 20000
                    // interest and a 120000 total, and over 24 installments that is 5000 each.
                    // These are floats, so over 7 installments the same total gives about
                    // 17142.857.
                    float valorinteres_s=Float.parseFloat(valor_s)*Float.parseFloat(valor_int)/100;
                    float valortotal_s=Float.parseFloat(valor_s)+valorinteres_s;
                    float valorcuota_s = valortotal_s / Integer.parseInt(numcuotas_s);

                    TextView txtValorPrestado = dialog.findViewById(R.id.p_valorprestado);
                    TextView txtValorTotal = dialog.findViewById(R.id.p_valortotal);
                    TextView txtValorCuota = dialog.findViewById(R.id.p_valorcuota);
                    TextView txtNumCuota = dialog.findViewById(R.id.v_num_cuota);
                    TextView txtFechaInicio = dialog.findViewById(R.id.v_fecha_inicio);

                    Button boton_cancelar = dialog.findViewById(R.id.btnCancelar);
                    Button boton_registrar_prestamo = dialog.findViewById(R.id.btnRegisterPrestamo);

                    //mostramos info a registrar y botón registrar
                    txtValorTotal.setText(""+ Utilidades.formatNumberInt(Float.toString(valortotal_s)));
                    txtValorCuota.setText(""+ Utilidades.formatNumber(Float.toString(valorcuota_s)));
                    txtNumCuota.setText( numcuotas_s );
                    txtValorPrestado.setText(""+ Utilidades.formatNumberInt(valor_s));

                    // DatePicker months are zero-based, hence the +1; the parts are joined without
                    // zero padding. The three weekday types hide the picker, so for them the date
                    // is replaced with the value from Utilidades.diaSiguiente().
                    String fechaCalculo = dataPicker.getYear() + "-" + (dataPicker.getMonth() + 1) + "-" + dataPicker.getDayOfMonth();
                    if(tipo_prestamo.equals("Lunes a Viernes")){fechaCalculo = Utilidades.diaSiguiente();}
                    if(tipo_prestamo.equals("Lunes a Sabado")){fechaCalculo = Utilidades.diaSiguiente();}
                    if(tipo_prestamo.equals("Lunes a Domingo")){fechaCalculo = Utilidades.diaSiguiente();}
                    txtFechaInicio.setText(""+fechaCalculo);

                    boton_cancelar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // A Personalizado loan needs at least one day flag set. Otherwise a warning is
                    // shown and the preview dialog is never displayed, so its confirm button
                    // cannot be reached.
                    if (tipo_prestamo.equals("Personalizado")) {
                        if( (Lunes_var.equals("0")) && (Martes_var.equals("0")) && (Miercoles_var.equals("0")) && (Jueves_var.equals("0")) && (Viernes_var.equals("0")) && (Sabado_var.equals("0")) && (Domingo_var.equals("0"))) { MyDynamicToast.warningMessage(NuevoPrestamo.this,"Seleccione un dia para su prestamo personalizado!");
                        }else{ dialog.show(); }
                    }else{ dialog.show(); }

                    // The confirm handler repeats the preview's start-date rule and reads the day
                    // flags at this moment. For example, Monday and Thursday ticked give
                    // "1,0,0,1,0,0,0".
                    boton_registrar_prestamo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            final String dias_prestamo = Lunes_var+","+Martes_var+","+Miercoles_var+","+Jueves_var+","+Viernes_var+","+Sabado_var+","+Domingo_var;
                            String inicio_cobro = dataPicker.getYear() + "-" + (dataPicker.getMonth() + 1) + "-" + dataPicker.getDayOfMonth();
                            if(tipo_prestamo.equals("Lunes a Viernes")){inicio_cobro = Utilidades.diaSiguiente();}
                            if(tipo_prestamo.equals("Lunes a Sabado")){inicio_cobro = Utilidades.diaSiguiente();}
                            if(tipo_prestamo.equals("Lunes a Domingo")){inicio_cobro = Utilidades.diaSiguiente();}

                            // The computed interest, total and installment are put as floats,
                            // while the amount, rate and installment count go in as the strings
                            // taken from the form. saldo_prestamo starts equal to valor_total.
                            JSONObject registrar_prestamo = new JSONObject();
                            try {
                                registrar_prestamo.put("posicion", pos);
                                registrar_prestamo.put("inicio_cobro", inicio_cobro);
                                registrar_prestamo.put("nombre", nombrecliente_s);
                                registrar_prestamo.put("identificacion", identificacion);
                                registrar_prestamo.put("id_usuario", session.getIdUserRuta() );
                                registrar_prestamo.put("direccion", direccion_s);
                                registrar_prestamo.put("direccion2", direccion_s2);
                                registrar_prestamo.put("telefono", telefono_s);
                                registrar_prestamo.put("telefono2", telefono_s2);
                                registrar_prestamo.put("valor_prestamo", valor_s);
                                registrar_prestamo.put("tasa_interes", valor_int);
                                registrar_prestamo.put("valor_interes", valorinteres_s);
                                registrar_prestamo.put("tipo_prestamo", tipo_prestamo);
                                registrar_prestamo.put("valor_total", valortotal_s);
                                registrar_prestamo.put("saldo_prestamo", valortotal_s);
                                registrar_prestamo.put("num_cuotas", numcuotas_s);
                                registrar_prestamo.put("dias_prestamo", dias_prestamo);
                                registrar_prestamo.put("id_ruta", IdRuta);
                                registrar_prestamo.put("valor_cuota", valorcuota_s);
                                registrar_prestamo.put("fecha_hora", Utilidades.dateTimeActual());
                                registrar_prestamo.put("id_user_registra", session.getIdUser());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Log.e("JSON ENVIADO", registrar_prestamo.toString() );

                            // Without a connection the loan is not sent; hideDialog is harmless
                            // here because it only dismisses a progress dialog that is showing.
                            if (Utilidades.isOnline(getApplicationContext())) {
                                registrarprestamo(registrar_prestamo);
                            } else {
                                MyDynamicToast.informationMessage(getApplicationContext(),"No hay conexión a Internet");
                                hideDialog();
                            }
                        }
                    });

                } else { MyDynamicToast.warningMessage(NuevoPrestamo.this, "Ingrese todos los campos"); }
            }
        });

        // Changing the loan type clears the installment field. The input filter only checks text
        // as it is typed, so a count that was valid for the previous type could otherwise exceed
        // the new cap.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                p_numcuotas.setText("");
                // Only Personalizado shows the weekday checkboxes. The checks below then hide the
                // date picker for the three weekday types and show it for Quincenal, Mensual,
                // Semanal and Dominical.
                if (spinner.getSelectedItem().toString().equals("Personalizado")) {
                    div_checkboxes.setVisibility(View.VISIBLE);
                    dataPicker.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE); }
                else {
                    div_checkboxes.setVisibility(View.GONE);
                    dataPicker.setVisibility(View.GONE);
                    labelDate.setVisibility(View.GONE); }

                if (spinner.getSelectedItem().toString().equals("Lunes a Viernes")) {
                    dataPicker.setVisibility(View.GONE);
                    labelDate.setVisibility(View.GONE); }

                if (spinner.getSelectedItem().toString().equals("Lunes a Sabado")) {
                    dataPicker.setVisibility(View.GONE);
                    labelDate.setVisibility(View.GONE); }

                if (spinner.getSelectedItem().toString().equals("Lunes a Domingo")) {
                    dataPicker.setVisibility(View.GONE);
                    labelDate.setVisibility(View.GONE); }

                if (spinner.getSelectedItem().toString().equals("Quincenal")) {
                    dataPicker.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE); }

                if (spinner.getSelectedItem().toString().equals("Mensual")) {
                    dataPicker.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE); }

                if (spinner.getSelectedItem().toString().equals("Semanal")) {
                    dataPicker.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE); }

                if (spinner.getSelectedItem().toString().equals("Dominical")) {
                    dataPicker.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE); }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

     /**
      * Sets the flag for the clicked checkbox to "1" when checked and "0" when unchecked. Each day
      * is independent, and a view id not listed leaves every flag unchanged.
      */
     public void onCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        switch(view.getId()) {
            case R.id.checkbox_lunes:
                if (checked){Lunes_var="1";}else{Lunes_var="0";}
                break;
            case R.id.checkbox_martes:
                if (checked){Martes_var="1";}else{Martes_var="0";}
                break;
            case R.id.checkbox_miercoles:
                if (checked){Miercoles_var="1";}else{Miercoles_var="0";}
                break;
            case R.id.checkbox_jueves:
                if (checked){Jueves_var="1";}else{Jueves_var="0";}
                break;
            case R.id.checkbox_viernes:
                if (checked){Viernes_var="1";}else{Viernes_var="0";}
                break;
            case R.id.checkbox_sabado:
                if (checked){Sabado_var="1";}else{Sabado_var="0";}
                break;
            case R.id.checkbox_domingo:
                if (checked){Domingo_var="1";}else{Domingo_var="0";}
                break;
        }
    }




    /**
     * Inflates the shared main menu and hides five of its items; the rest, including
     * action_settings, stay visible.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu) {
        this.menu=menu;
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

        switch (item.getItemId()) {
            // Up navigation opens list_Prestamos again with the route extras and finishes this
            // screen.
            case android.R.id.home:
                Intent i = new Intent(this,list_Prestamos.class );
                Bundle bundle = new Bundle();
                bundle.putString("name_ruta",nombre_ruta);
                bundle.putString("id_ruta",IdRuta);
                i.putExtras(bundle);
                startActivity(i);
                finish();
                break;
        }

        // The home case still falls through to the superclass call after finish().
        return super.onOptionsItemSelected(item);
    }



    /**
     * Clearing the session's preferences before opening LoginActivity means the next screen starts
     * without the stored session values; finish() removes this form from the back stack.
     */
    private void logoutUser() {
        session.deletePreferences();
        // Launching the login activity
        Intent intent = new Intent(NuevoPrestamo.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the progress dialog, then POSTs the payload to AppConfig.URL_NUEVO_PRESTAMO. Both the
     * response listener and the error listener hide the dialog before reporting the outcome.
     */
    private void registrarprestamo(final JSONObject registrar_prestamo) {
        pDialog.setMessage("Consultando ...");
        showDialog();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_NUEVO_PRESTAMO, registrar_prestamo,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hideDialog();

                        try {
                            // The estado codes are handled as follows. 1 is success, which returns
                            // to list_Prestamos with the route extras. 19 asks the user to check
                            // the device date. 18 reports a blocked user and logs out once OK is
                            // pressed. 2 with mensaje "error17" reports an existing client. Any
                            // other case shows the server's mensaje. A response without estado, or
                            // a case without mensaje, ends in the JSONException toast.
                            int estado = response.getInt("estado");

                            if (estado == 1) {

                                MyDynamicToast.successMessage(NuevoPrestamo.this,"Prestamo registrado");

                                Intent r = new Intent(NuevoPrestamo.this,list_Prestamos.class );
                                Bundle bundle = new Bundle();
                                bundle.putString("name_ruta",nombre_ruta);
                                bundle.putString("id_ruta",IdRuta);
                                r.putExtras(bundle);
                                startActivity(r);
                                finish();

                            }else if(estado==19){
                                final PromptDialog dialog = new PromptDialog(NuevoPrestamo.this);
                                dialog.setDialogType(4).setAnimationEnable(true)
                                        .setTitleText("Fecha Incorrecta")
                                        .setContentText("Por favor verifique la fecha de su dispositivo")
                                        .setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                                            @Override
                                            public void onClick(PromptDialog dialog) { dialog.dismiss(); }
                                        }).show();

                            }else if(estado==18){
                                final PromptDialog dialog = new PromptDialog(NuevoPrestamo.this);
                                dialog.setDialogType(4).setAnimationEnable(true)
                                        .setTitleText("Usuario Bloqueado")
                                        .setContentText("Por favor contacte el administrador")
                                        .setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                                            @Override
                                            public void onClick(PromptDialog dialog) { dialog.dismiss(); logoutUser(); }
                                        }).show();

                            }else if(estado==2){
                                String mensaje = response.getString("mensaje");
                                if(mensaje.equals("error17")){
                                    final PromptDialog dialog = new PromptDialog(NuevoPrestamo.this);
                                    dialog.setDialogType(4).setAnimationEnable(true)
                                            .setTitleText("Cliente Existente")
                                            .setContentText("Ingrese por Menu Item Clientes y Opción asignar Prestamo")
                                            .setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                                                @Override
                                                public void onClick(PromptDialog dialog) { dialog.dismiss(); }
                                            }).show();
                                }else{ MyDynamicToast.errorMessage(NuevoPrestamo.this, response.getString("mensaje")); }

                            }else{ MyDynamicToast.errorMessage(NuevoPrestamo.this, response.getString("mensaje"));  }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            MyDynamicToast.errorMessage(NuevoPrestamo.this, "Intentelo nuevamente"+e.getMessage());
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, including a timeout or an HTTP error status, is reported as
                // a lost connection.
                MyDynamicToast.errorMessage(NuevoPrestamo.this, "Sin conexión");
                hideDialog();
            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map params = new HashMap();
                params.put("Autorizacion", AppConfig.Autorizacion);
                Log.e("aut",params.toString() );
                return params;
            }
        };

        // Zero retries means Volley does not resend the POST after a timeout, so a slow server
        // receives the registration at most once from this request.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue2(jsonObjectRequest);

    }
    /**
     * The isShowing check lets callers invoke this repeatedly without stacking show calls.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }
    /**
     * The isShowing check lets error paths call this even when the progress dialog was never
     * shown.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Only a flag of exactly "1" makes the interest label and spinner visible; any other value
     * leaves them as the layout defines them, and the click handler then uses the session rate.
     */
    private void consultaTasaInteres() {
        g_int_activo = session.getPrefIntActivo();
        if(g_int_activo.equals("1")){
            text_int.setVisibility(View.VISIBLE);
            spinner_int.setVisibility(View.VISIBLE);
        }

    }

}
