/*
 * Holds the constants the screens read: a code, the value sent in the Autorizacion header, and the
 * endpoint URLs, each built by appending a path to SERVIDOR. SERVIDOR is read once, when the class
 * loads, so setting the pellaria.servidor property after that has no effect on any URL.
 */
package com.pellaria.movil.app;

/**
 * Access code, request header and server addresses. The server's address is the system property
 * "pellaria.servidor", which defaults to the server's stand-in on this machine.
 */
public class AppConfig {

    public static final String CODE = "2468";

    public static final String Autorizacion = "pellaria-movil-7Q2";

    /**
     * The base keeps a trailing slash, so each path below is appended without a leading one.
     */
    public static final String SERVIDOR = System.getProperty("pellaria.servidor", "http://127.0.0.1:8089/api/");

    public static final String URL_LOGIN = SERVIDOR + "login";
    /**
     * Paths ending in a slash take an id appended by the caller, as ClientesAnt does with
     * URL_CLIENTES_ANT and a route id.
     */
    public static final String URL_DATA_RUTA = SERVIDOR + "ruta/";
    public static final String URL_CLIENTES_RUTA = SERVIDOR + "prestamos/ruta/";
    public static final String URL_COBROS_CURDATE = SERVIDOR + "cobros/pagados/";
    public static final String URL_COBROS_HOY = SERVIDOR + "cobros/hoy/";
    public static final String URL_CAMBIAR_POSICION = SERVIDOR + "prestamos/posicion";
    public static final String URL_REG_PAGO = SERVIDOR + "pagos";
    /**
     * URL_GET_CLIENTE and URL_UPDATE_CLIENTE hold the same string.
     */
    public static final String URL_GET_CLIENTE = SERVIDOR + "clientes/";
    public static final String URL_UPDATE_CLIENTE = SERVIDOR + "clientes/";
    public static final String URL_CLIENTES_ANT = SERVIDOR + "clientes/anteriores/";
    public static final String URL_INFO_PRESTAMO = SERVIDOR + "prestamos/cliente/";
    public static final String URL_NUEVO_PRESTAMO = SERVIDOR + "prestamos";
    public static final String URL_NUEVO_PRESTAMO_ANT = SERVIDOR + "prestamos/anterior";
    public static final String URL_PAGOS_HOY = SERVIDOR + "pagos/dia";
    public static final String URL_PRESTAMOS_HOY = SERVIDOR + "prestamos/dia";
    public static final String URL_DEBIDO_COBRAR = SERVIDOR + "cobros/debido";
    public static final String NUEVO_GASTO = SERVIDOR + "gastos";
    public static final String URL_CAJA = SERVIDOR + "caja";
    public static final String URL_CONSULTA_BASE = SERVIDOR + "base/consulta";
    public static final String URL_REG_BASE = SERVIDOR + "base";
    public static final String URL_BLOQUEO_USUARIO = SERVIDOR + "usuarios/bloqueo";
}
