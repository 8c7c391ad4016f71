/*
 * Stand-in for the business's server, which cannot be had here: a small JDK HttpServer that keeps
 * users, routes, clients, loans, payments, expenses and bases in memory (seeded from a JSON data
 * file), checks the Autorizacion header and computes every answer from what it holds.
 * Start it alone with: ServidorStub PORT DATA_FILE (see README.md).
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServidorStub {

    private final HttpServer http;
    private final String autorizacion;
    private final List<JSONObject> usuarios, rutas, clientes, prestamos, pagos, gastos, bases;

    public ServidorStub(int puerto, String archivoDatos) throws IOException, JSONException {
        JSONObject datos = new JSONObject(new String(Files.readAllBytes(Paths.get(archivoDatos)), StandardCharsets.UTF_8));
        autorizacion = datos.getString("autorizacion");
        usuarios = lista(datos, "usuarios");
        rutas = lista(datos, "rutas");
        clientes = lista(datos, "clientes");
        prestamos = lista(datos, "prestamos");
        pagos = lista(datos, "pagos");
        gastos = lista(datos, "gastos");
        bases = lista(datos, "bases");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        http.createContext("/api/", this::atender);
    }

    public static void main(String[] args) throws Exception {
        ServidorStub s = new ServidorStub(Integer.parseInt(args[0]), args[1]);
        s.iniciar();
        System.out.println("Servidor en http://127.0.0.1:" + args[0] + "/api/");
    }

    public void iniciar() {
        http.start();
    }

    public void detener() {
        http.stop(0);
    }

    private static List<JSONObject> lista(JSONObject datos, String nombre) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = datos.getJSONArray(nombre);
        for (int i = 0; i < a.length(); i++) {
            l.add(a.getJSONObject(i));
        }
        return l;
    }

    private void atender(HttpExchange ex) throws IOException {
        int codigo = 200;
        JSONObject respuesta;
        try {
            if (!autorizacion.equals(ex.getRequestHeaders().getFirst("Autorizacion"))) {
                codigo = 401;
                respuesta = error(0, "No autorizado");
            } else {
                String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject in = cuerpo.isEmpty() ? new JSONObject() : new JSONObject(cuerpo);
                String ruta = ex.getRequestURI().getPath().substring("/api/".length());
                synchronized (this) {
                    respuesta = despachar(ex.getRequestMethod(), ruta, in);
                }
                if (respuesta == null) {
                    codigo = 404;
                    respuesta = error(0, "No existe " + ruta);
                }
            }
        } catch (JSONException | RuntimeException e) {
            codigo = 400;
            respuesta = new JSONObject();
        }
        byte[] out = respuesta.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(codigo, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject despachar(String metodo, String ruta, JSONObject in) throws JSONException {
        String[] p = ruta.split("/");
        String id = p[p.length - 1];
        if (metodo.equals("GET")) {
            if (ruta.startsWith("ruta/")) return datosRuta(id);
            if (ruta.startsWith("prestamos/ruta/")) return prestamosRuta(id);
            if (ruta.startsWith("cobros/pagados/")) return cobrosPagados(id);
            if (ruta.startsWith("cobros/hoy/")) return cobrosHoy(id);
            if (ruta.startsWith("clientes/anteriores/")) return clientesAnteriores(id);
            if (ruta.startsWith("prestamos/cliente/")) return prestamosCliente(id);
            if (ruta.startsWith("clientes/")) return cliente(id);
        } else if (metodo.equals("PUT") && ruta.startsWith("clientes/")) {
            return actualizarCliente(id, in);
        } else if (metodo.equals("POST")) {
            switch (ruta) {
                case "login": return login(in);
                case "prestamos/posicion": return cambiarPosicion(in);
                case "pagos": return registrarPago(in);
                case "prestamos": return nuevoPrestamo(in, false);
                case "prestamos/anterior": return nuevoPrestamo(in, true);
                case "pagos/dia": return pagosDia(in);
                case "prestamos/dia": return prestamosDia(in);
                case "cobros/debido": return debidoCobrar(in);
                case "gastos": return registrarGasto(in);
                case "caja": return caja(in);
                case "base/consulta": return consultaBase(in);
                case "base": return registrarBase(in);
                case "usuarios/bloqueo": return bloquear(in);
                default: return null;
            }
        }
        return null;
    }

    // ---- answers ----

    private JSONObject login(JSONObject in) throws JSONException {
        JSONObject u = buscar(usuarios, "usuario", in.optString("usuario"));
        if (u == null || !u.getString("clave").equals(in.optString("clave"))) {
            return error(2, "Usuario o clave incorrectos");
        }
        if (u.optBoolean("bloqueado")) {
            return error(2, "Usuario bloqueado, contacte el administrador");
        }
        JSONObject r = buscar(rutas, "id_usuario", u.getString("id"));
        if (r == null) {
            return error(2, "El usuario no tiene ruta asignada");
        }
        return ok(new JSONObject().put("id_usuario", u.getString("id"))
                .put("id_ruta", r.getString("id")).put("nombre_ruta", r.getString("nombre")));
    }

    private JSONObject datosRuta(String idRuta) throws JSONException {
        JSONArray datos = new JSONArray();
        JSONObject r = buscar(rutas, "id", idRuta);
        if (r != null) {
            datos.put(new JSONObject().put("t_interes", r.getString("t_interes")).put("t_maximo", r.getString("t_maximo"))
                    .put("int_activo", r.getString("int_activo")).put("id_usuario", r.getString("id_usuario")));
        }
        return ok(datos);
    }

    /** The route's loans "En Curso" in position order, each with its whole cuotas behind. */
    private JSONObject prestamosRuta(String idRuta) throws JSONException {
        JSONArray datos = new JSONArray();
        LocalDate hoy = LocalDate.now();
        for (JSONObject p : enCurso(idRuta)) {
            datos.put(fila(p).put("dias_atraso", cuotasAtrasadas(p, hoy)));
        }
        return ok(datos);
    }

    private JSONObject cobrosPagados(String idRuta) throws JSONException {
        JSONArray datos = new JSONArray();
        String hoy = LocalDate.now().toString();
        for (JSONObject pago : pagos) {
            JSONObject p = buscar(prestamos, "id", pago.getString("id_prestamo"));
            if (pago.getString("fecha").equals(hoy) && p.getString("id_ruta").equals(idRuta)) {
                datos.put(new JSONObject().put("id_prestamo", p.getString("id")).put("valor_pago", pago.get("valor_pago")));
            }
        }
        return ok(datos);
    }

    private JSONObject cobrosHoy(String idRuta) throws JSONException {
        JSONArray datos = new JSONArray();
        LocalDate hoy = LocalDate.now();
        for (JSONObject p : enCurso(idRuta)) {
            if (diaDeCobro(p, hoy)) {
                datos.put(fila(p));
            }
        }
        return ok(datos);
    }

    private JSONObject cambiarPosicion(JSONObject in) throws JSONException {
        JSONObject mover = buscar(prestamos, "id", in.getString("id"));
        if (mover == null || !mover.getString("estado").equals("En Curso")) {
            return error(2, "Prestamo no encontrado");
        }
        int anterior = mover.getInt("posicion");
        int nueva = Integer.parseInt(in.getString("posicion").trim());
        if (nueva < 1) {
            return error(2, "Posición no valida");
        }
        for (JSONObject p : enCurso(mover.getString("id_ruta"))) {
            int pos = p.getInt("posicion");
            if (nueva < anterior && pos >= nueva && pos < anterior) {
                p.put("posicion", pos + 1);
            } else if (nueva > anterior && pos > anterior && pos <= nueva) {
                p.put("posicion", pos - 1);
            }
        }
        mover.put("posicion", nueva);
        return ok(new JSONArray());
    }

    private JSONObject registrarPago(JSONObject in) throws JSONException {
        JSONObject rechazo = rechazar(in.optString("fecha_hora"), in.optString("id_usuario"));
        if (rechazo != null) return rechazo;
        JSONObject p = buscar(prestamos, "id", in.optString("id_prestamo"));
        if (p == null || !p.getString("estado").equals("En Curso")) {
            return error(2, "El prestamo no esta en curso");
        }
        double valor = Double.parseDouble(in.getString("valor_pago"));
        double saldo = p.getDouble("saldo_prestamo");
        if (valor <= 0 || valor > saldo) {
            return error(2, "El valor debe ser mayor a cero y no exceder el saldo");
        }
        int cuota = 1;
        for (JSONObject pago : pagos) {
            if (pago.getString("id_prestamo").equals(p.getString("id"))) cuota++;
        }
        p.put("saldo_prestamo", numero(saldo - valor));
        if (saldo - valor <= 0) {
            p.put("estado", "Pagado");
        }
        String[] fh = in.getString("fecha_hora").split(" ");
        pagos.add(new JSONObject().put("id", siguienteId(pagos)).put("id_prestamo", p.getString("id"))
                .put("valor_pago", numero(valor)).put("num_cuota", cuota).put("fecha", fh[0])
                .put("hora", fh.length > 1 ? fh[1] : "").put("id_usuario", in.optString("id_usuario")));
        return ok(new JSONObject().put("saldo_prestamo", p.get("saldo_prestamo")).put("num_cuota", cuota));
    }

    private JSONObject cliente(String idCliente) throws JSONException {
        JSONArray datos = new JSONArray();
        JSONObject c = buscar(clientes, "id", idCliente);
        if (c != null) datos.put(c);
        return ok(datos);
    }

    private JSONObject actualizarCliente(String idCliente, JSONObject in) throws JSONException {
        JSONObject c = buscar(clientes, "id", idCliente);
        if (c == null) return error(2, "Cliente no encontrado");
        for (String k : new String[]{"direccion", "direccion2", "telefono", "telefono2", "nombre"}) {
            c.put(k, in.optString(k));
        }
        return ok(new JSONArray());
    }

    private JSONObject clientesAnteriores(String idRuta) throws JSONException {
        JSONArray datos = new JSONArray();
        for (JSONObject c : clientes) {
            if (c.getString("id_ruta").equals(idRuta) && prestamoEnCurso(c.getString("id")) == null) {
                datos.put(c);
            }
        }
        return ok(datos);
    }

    /** The client's loans, the last one first. */
    private JSONObject prestamosCliente(String idCliente) throws JSONException {
        JSONArray datos = new JSONArray();
        for (int i = prestamos.size() - 1; i >= 0; i--) {
            if (prestamos.get(i).getString("id_cliente").equals(idCliente)) datos.put(prestamos.get(i));
        }
        return datos.length() == 0 ? error(2, "El cliente no tiene prestamos") : ok(datos);
    }

    private JSONObject nuevoPrestamo(JSONObject in, boolean anterior) throws JSONException {
        JSONObject rechazo = rechazar(in.optString("fecha_hora"), in.optString("id_user_registra"));
        if (rechazo != null) return rechazo;
        String idRuta = in.getString("id_ruta");
        JSONObject c;
        if (anterior) {
            c = buscar(clientes, "id", in.getString("id_cliente"));
            if (c == null) return error(2, "Cliente no encontrado");
            if (prestamoEnCurso(c.getString("id")) != null) return error(2, "El cliente tiene un prestamo activo");
        } else {
            if (buscar(clientes, "identificacion", in.getString("identificacion")) != null) return error(2, "error17");
            c = new JSONObject().put("id", siguienteId(clientes)).put("id_ruta", idRuta);
            for (String k : new String[]{"nombre", "identificacion", "direccion", "direccion2", "telefono", "telefono2"}) {
                c.put(k, in.optString(k));
            }
            clientes.add(c);
        }
        int posicion = Integer.parseInt(in.getString("posicion").trim());
        for (JSONObject p : enCurso(idRuta)) {
            if (p.getInt("posicion") >= posicion) p.put("posicion", p.getInt("posicion") + 1);
        }
        double valor = Double.parseDouble(in.getString("valor_prestamo"));
        double tasa = Double.parseDouble(in.getString("tasa_interes"));
        int cuotas = Integer.parseInt(in.getString("num_cuotas"));
        double total = valor + valor * tasa / 100;
        String[] fh = in.getString("fecha_hora").split(" ");
        prestamos.add(new JSONObject().put("id", siguienteId(prestamos)).put("id_cliente", c.getString("id"))
                .put("id_ruta", idRuta).put("posicion", posicion).put("tipo_prestamo", in.getString("tipo_prestamo"))
                .put("dias_prestamo", in.getString("dias_prestamo")).put("inicio_cobro", fecha(in.getString("inicio_cobro")).toString())
                .put("fecha", fh[0]).put("hora", fh.length > 1 ? fh[1] : "").put("valor_prestamo", numero(valor))
                .put("tasa_interes", numero(tasa)).put("valor_total", numero(total)).put("saldo_prestamo", numero(total))
                .put("num_cuotas", cuotas).put("valor_cuota", numero(total / cuotas)).put("estado", "En Curso")
                .put("refinanciado", in.optBoolean("refinanciado") ? "1" : "0"));
        return ok(new JSONArray());
    }

    private JSONObject pagosDia(JSONObject in) throws JSONException {
        JSONArray datos = new JSONArray();
        for (JSONObject pago : pagos) {
            JSONObject p = buscar(prestamos, "id", pago.getString("id_prestamo"));
            if (pago.getString("fecha").equals(in.optString("fecha_dia")) && deUsuario(p, in.optString("id_usuario"))) {
                datos.put(new JSONObject().put("nombre", buscar(clientes, "id", p.getString("id_cliente")).getString("nombre"))
                        .put("valor_pago", pago.get("valor_pago")).put("hora", pago.getString("hora")).put("num_cuota", pago.get("num_cuota")));
            }
        }
        return ok(datos);
    }

    private JSONObject prestamosDia(JSONObject in) throws JSONException {
        JSONArray datos = new JSONArray();
        for (JSONObject p : prestamos) {
            if (p.getString("fecha").equals(in.optString("fecha_dia")) && deUsuario(p, in.optString("id_usuario"))) {
                datos.put(new JSONObject().put("nombre", buscar(clientes, "id", p.getString("id_cliente")).getString("nombre"))
                        .put("tipo_prestamo", p.getString("tipo_prestamo")).put("valor_prestamo", p.get("valor_prestamo"))
                        .put("hora", p.getString("hora")));
            }
        }
        return ok(datos);
    }

    /** The sum of the cuotas of the user's loans due on the day. */
    private JSONObject debidoCobrar(JSONObject in) throws JSONException {
        LocalDate dia = fecha(in.getString("fecha_dia"));
        double total = 0;
        for (JSONObject p : prestamos) {
            if (p.getString("estado").equals("En Curso") && deUsuario(p, in.optString("id_usuario")) && diaDeCobro(p, dia)) {
                total += p.getDouble("valor_cuota");
            }
        }
        return ok(new JSONObject().put("total", numero(total)));
    }

    private JSONObject registrarGasto(JSONObject in) throws JSONException {
        JSONObject rechazo = rechazar(in.optString("fecha_hora"), in.optString("id_usuario"));
        if (rechazo != null) return rechazo;
        gastos.add(new JSONObject().put("id", siguienteId(gastos)).put("id_usuario", in.getString("id_usuario"))
                .put("valor", numero(Double.parseDouble(in.getString("valor")))).put("concepto", in.getString("concepto"))
                .put("fecha", in.getString("fecha_hora").split(" ")[0]));
        return ok(new JSONArray());
    }

    /**
     * The day's cash box of the route's user: saldo_actual = saldo_anterior + recibido + cobros -
     * prestamos - gastos - entregado.
     */
    private JSONObject caja(JSONObject in) throws JSONException {
        JSONObject rechazo = rechazar(in.optString("fecha"), in.optString("id_user_reg"));
        if (rechazo != null) return rechazo;
        String usuario = in.getString("id");
        String dia = fecha(in.getString("fecha")).toString();
        double cobros = 0, prestado = 0, gastado = 0, entregado = 0, saldoAnterior = 0, recibido = 0;
        for (JSONObject pago : pagos) {
            if (pago.getString("fecha").equals(dia) && deUsuario(buscar(prestamos, "id", pago.getString("id_prestamo")), usuario)) {
                cobros += pago.getDouble("valor_pago");
            }
        }
        for (JSONObject p : prestamos) {
            if (p.getString("fecha").equals(dia) && deUsuario(p, usuario)) prestado += p.getDouble("valor_prestamo");
        }
        for (JSONObject g : gastos) {
            if (g.getString("fecha").equals(dia) && g.getString("id_usuario").equals(usuario)) gastado += g.getDouble("valor");
        }
        String ultima = "";
        for (JSONObject b : bases) {
            if (!b.getString("id_usuario").equals(usuario)) continue;
            String f = b.getString("fecha_caja");
            if (f.equals(dia)) entregado = b.getDouble("valor_home");
            if (f.compareTo(dia) < 0 && f.compareTo(ultima) > 0) {
                ultima = f;
                saldoAnterior = b.getDouble("valor_sale");
            }
        }
        double saldoActual = saldoAnterior + recibido + cobros - prestado - gastado - entregado;
        return ok(new JSONArray().put(new JSONObject().put("saldo_anterior", numero(saldoAnterior)).put("recibido", numero(recibido))
                .put("cobros", numero(cobros)).put("prestamos", numero(prestado)).put("gastos", numero(gastado))
                .put("entregado", numero(entregado)).put("saldo_actual", numero(saldoActual))));
    }

    private JSONObject consultaBase(JSONObject in) throws JSONException {
        JSONArray datos = new JSONArray();
        JSONObject b = base(in.optString("id_usuario"), fecha(in.getString("fecha_caja")).toString());
        if (b != null) datos.put(b);
        return ok(datos);
    }

    /** One base per user and day; a second registration replaces the first. */
    private JSONObject registrarBase(JSONObject in) throws JSONException {
        String usuario = in.getString("id_usuario");
        String dia = fecha(in.getString("fecha_caja")).toString();
        bases.remove(base(usuario, dia));
        bases.add(new JSONObject().put("id_usuario", usuario).put("fecha_caja", dia)
                .put("saldo_actual", numero(Double.parseDouble(in.getString("saldo_actual"))))
                .put("valor_sale", numero(Double.parseDouble(in.getString("valor_sale"))))
                .put("valor_home", numero(Double.parseDouble(in.getString("valor_home")))));
        return ok(new JSONArray());
    }

    private JSONObject bloquear(JSONObject in) throws JSONException {
        JSONObject u = buscar(usuarios, "id", in.optString("id_usuario"));
        if (u == null) return error(2, "Usuario no encontrado");
        u.put("bloqueado", true);
        return new JSONObject().put("estado", 1).put("mensaje", "Cierre del dia registrado, usuario bloqueado");
    }

    // ---- rules ----

    /** 19 for a date that is not the server's today, 18 for a blocked user; null when neither. */
    private JSONObject rechazar(String fechaEnviada, String idUsuario) throws JSONException {
        if (!fecha(fechaEnviada.split(" ")[0]).equals(LocalDate.now())) {
            return error(19, "Fecha incorrecta");
        }
        JSONObject u = buscar(usuarios, "id", idUsuario);
        if (u != null && u.optBoolean("bloqueado")) {
            return error(18, "Usuario bloqueado");
        }
        return null;
    }

    /** Whether the loan is collected on the day, by its type, its days and its start. */
    static boolean diaDeCobro(JSONObject p, LocalDate dia) throws JSONException {
        LocalDate inicio = fecha(p.getString("inicio_cobro"));
        if (dia.isBefore(inicio)) return false;
        int semana = dia.getDayOfWeek().getValue();
        long dias = ChronoUnit.DAYS.between(inicio, dia);
        switch (p.getString("tipo_prestamo")) {
            case "Lunes a Viernes": return semana <= 5;
            case "Lunes a Sabado": return semana <= 6;
            case "Lunes a Domingo": return true;
            case "Personalizado": return p.getString("dias_prestamo").split(",")[semana - 1].equals("1");
            case "Semanal": return dias % 7 == 0;
            case "Dominical": return semana == 7;
            case "Quincenal": return dias % 15 == 0;
            case "Mensual": return dia.getDayOfMonth() == Math.min(inicio.getDayOfMonth(), dia.lengthOfMonth());
            default: return false;
        }
    }

    /** Cuotas due before the day (at most num_cuotas) less the whole cuotas paid, never below 0. */
    static int cuotasAtrasadas(JSONObject p, LocalDate dia) throws JSONException {
        int debidas = 0;
        for (LocalDate d = fecha(p.getString("inicio_cobro")); d.isBefore(dia) && debidas < p.getInt("num_cuotas"); d = d.plusDays(1)) {
            if (diaDeCobro(p, d)) debidas++;
        }
        int pagadas = (int) Math.floor((p.getDouble("valor_total") - p.getDouble("saldo_prestamo")) / p.getDouble("valor_cuota") + 1e-6);
        return Math.max(0, debidas - pagadas);
    }

    // ---- helpers ----

    private List<JSONObject> enCurso(String idRuta) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject p : prestamos) {
            if (p.getString("id_ruta").equals(idRuta) && p.getString("estado").equals("En Curso")) l.add(p);
        }
        l.sort(Comparator.comparingInt(p -> p.optInt("posicion")));
        return l;
    }

    private JSONObject prestamoEnCurso(String idCliente) throws JSONException {
        for (JSONObject p : prestamos) {
            if (p.getString("id_cliente").equals(idCliente) && p.getString("estado").equals("En Curso")) return p;
        }
        return null;
    }

    private boolean deUsuario(JSONObject prestamo, String idUsuario) throws JSONException {
        JSONObject r = buscar(rutas, "id", prestamo.getString("id_ruta"));
        return r != null && r.getString("id_usuario").equals(idUsuario);
    }

    private JSONObject base(String idUsuario, String dia) throws JSONException {
        for (JSONObject b : bases) {
            if (b.getString("id_usuario").equals(idUsuario) && b.getString("fecha_caja").equals(dia)) return b;
        }
        return null;
    }

    private JSONObject fila(JSONObject p) throws JSONException {
        JSONObject c = buscar(clientes, "id", p.getString("id_cliente"));
        return new JSONObject().put("id", p.getString("id")).put("id_cliente", c.getString("id"))
                .put("nombre", c.getString("nombre")).put("posicion", p.getInt("posicion"))
                .put("direccion", c.getString("direccion")).put("telefono", c.getString("telefono"))
                .put("valor_total", p.get("valor_total")).put("saldo_prestamo", p.get("saldo_prestamo"))
                .put("valor_cuota", p.get("valor_cuota")).put("tipo_prestamo", p.getString("tipo_prestamo"))
                .put("refinanciado", p.getString("refinanciado"));
    }

    private static JSONObject buscar(List<JSONObject> l, String campo, String valor) throws JSONException {
        for (JSONObject o : l) {
            if (o.optString(campo).equals(valor)) return o;
        }
        return null;
    }

    private static String siguienteId(List<JSONObject> l) {
        int max = 0;
        for (JSONObject o : l) max = Math.max(max, Integer.parseInt(o.optString("id", "0")));
        return String.valueOf(max + 1);
    }

    /** Accepts "2026-12-5" as the app's date pickers write it, as well as "2026-12-05". */
    static LocalDate fecha(String texto) {
        String[] p = texto.trim().split("-");
        return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
    }

    /** Whole amounts as whole numbers, so the app shows "120000" rather than "120000.0". */
    private static Object numero(double v) {
        double r = Math.round(v * 100) / 100.0;
        return r == Math.rint(r) ? (Object) (long) r : (Object) r;
    }

    private static JSONObject ok(Object datos) throws JSONException {
        return new JSONObject().put("estado", 1).put("datos", datos);
    }

    private static JSONObject error(int estado, String mensaje) throws JSONException {
        return new JSONObject().put("estado", estado).put("mensaje", mensaje);
    }
}
