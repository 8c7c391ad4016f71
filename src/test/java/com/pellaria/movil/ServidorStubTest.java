package com.pellaria.movil;

import static org.junit.Assert.assertEquals;

import com.pellaria.movil.app.AppConfig;
import com.pellaria.movil.helper.Utilidades;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The stand-in's rules that the jobs rest on. */
public class ServidorStubTest extends ConServidor {

    static String orden() throws Exception {
        JSONArray datos = pedir("GET", AppConfig.URL_CLIENTES_RUTA + "1", null).getJSONArray("datos");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < datos.length(); i++) {
            s.append(datos.getJSONObject(i).getString("posicion")).append(':').append(datos.getJSONObject(i).getString("id")).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void requestsWithoutTheAppsHeaderAreRefused() throws Exception {
        HttpURLConnection sin = (HttpURLConnection) new URL(AppConfig.URL_DATA_RUTA + "1").openConnection();
        assertEquals(401, sin.getResponseCode());
        HttpURLConnection otra = (HttpURLConnection) new URL(AppConfig.URL_DATA_RUTA + "1").openConnection();
        otra.setRequestProperty("Autorizacion", "otra");
        assertEquals(401, otra.getResponseCode());
        assertEquals("20", pedir("GET", AppConfig.URL_DATA_RUTA + "1", null).getJSONArray("datos").getJSONObject(0).getString("t_interes"));
    }

    @Test
    public void movingALoanShiftsOnlyThoseBetween() throws Exception {
        assertEquals("1:1 2:2 3:3", orden());
        pedir("POST", AppConfig.URL_CAMBIAR_POSICION, new JSONObject().put("id", "1").put("posicion_ant", "1").put("posicion", "3").put("id_ruta", "1"));
        assertEquals("1:2 2:3 3:1", orden());
        pedir("POST", AppConfig.URL_CAMBIAR_POSICION, new JSONObject().put("id", "3").put("posicion_ant", "2").put("posicion", "1").put("id_ruta", "1"));
        assertEquals("1:3 2:2 3:1", orden());
    }

    @Test
    public void paymentsAreNumberedAndTheLastOneEndsTheLoan() throws Exception {
        assertEquals(1, pago("3", "4000", Utilidades.dateTimeActual()).getJSONObject("datos").getInt("num_cuota"));
        assertEquals(2, pago("3", "6000", Utilidades.dateTimeActual()).getJSONObject("datos").getInt("num_cuota"));
        assertEquals(2, pago("3", "10001", Utilidades.dateTimeActual()).getInt("estado"));
        JSONObject ultimo = pago("3", "10000", Utilidades.dateTimeActual());
        assertEquals(3, ultimo.getJSONObject("datos").getInt("num_cuota"));
        assertEquals("0", ultimo.getJSONObject("datos").getString("saldo_prestamo"));
        assertEquals("1:1 2:2", orden());
        assertEquals(2, pago("3", "1000", Utilidades.dateTimeActual()).getInt("estado"));
        JSONArray pagados = pedir("GET", AppConfig.URL_COBROS_CURDATE + "1", null).getJSONArray("datos");
        assertEquals(3, pagados.length());
        assertEquals("3", pagados.getJSONObject(0).getString("id_prestamo"));
    }

    static JSONObject prestamoAnterior(String fechaHora) throws Exception {
        return pedir("POST", AppConfig.URL_NUEVO_PRESTAMO_ANT, new JSONObject().put("posicion", "4").put("inicio_cobro", LocalDate.now().toString())
                .put("id_cliente", "4").put("valor_prestamo", "100000").put("tasa_interes", "20").put("tipo_prestamo", "Semanal")
                .put("num_cuotas", "4").put("dias_prestamo", "0,0,0,0,0,0,0").put("id_ruta", "1")
                .put("fecha_hora", fechaHora).put("id_user_registra", "1"));
    }

    @Test
    public void anotherDaysDateGets19AndABlockedUserGets18() throws Exception {
        String ayer = LocalDate.now().minusDays(1) + " 10:00:00";
        assertEquals(19, pago("1", "4000", ayer).getInt("estado"));
        assertEquals(19, gasto("1000", ayer).getInt("estado"));
        assertEquals(19, caja(ayer.split(" ")[0]).getInt("estado"));
        assertEquals(19, prestamoAnterior(ayer).getInt("estado"));
        assertEquals("1:1 2:2 3:3", orden());
        assertEquals("120000", pedir("GET", AppConfig.URL_CLIENTES_RUTA + "1", null).getJSONArray("datos").getJSONObject(0).getString("saldo_prestamo"));

        assertEquals(1, pedir("POST", AppConfig.URL_BLOQUEO_USUARIO, new JSONObject().put("id_usuario", "1")).getInt("estado"));
        assertEquals(18, pago("1", "4000", Utilidades.dateTimeActual()).getInt("estado"));
        assertEquals(18, caja(LocalDate.now().toString()).getInt("estado"));
        assertEquals(18, prestamoAnterior(Utilidades.dateTimeActual()).getInt("estado"));
        assertEquals(2, pedir("POST", AppConfig.URL_LOGIN, new JSONObject().put("usuario", "cobrador1").put("clave", "clave123")).getInt("estado"));
    }

    @Test
    public void cajaTakesTheLastEarlierBaseAndOnlyTheDaysMovements() throws Exception {
        base(LocalDate.now().minusDays(1), "200000", "10000");
        base(LocalDate.now().minusDays(3), "70000", "0");
        base(LocalDate.now(), "150000", "30000");
        pago("1", "4000", Utilidades.dateTimeActual());
        gasto("1000", Utilidades.dateTimeActual());
        assertEquals(1, prestamoAnterior(Utilidades.dateTimeActual()).getInt("estado"));
        JSONObject dia = caja(LocalDate.now().toString()).getJSONArray("datos").getJSONObject(0);
        assertEquals("200000", dia.getString("saldo_anterior"));
        assertEquals("4000", dia.getString("cobros"));
        assertEquals("100000", dia.getString("prestamos"));
        assertEquals("1000", dia.getString("gastos"));
        assertEquals("30000", dia.getString("entregado"));
        assertEquals("73000", dia.getString("saldo_actual"));
    }
}
