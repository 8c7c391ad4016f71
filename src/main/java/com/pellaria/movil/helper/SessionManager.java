package com.pellaria.movil.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session kept in SharedPreferences: login flag, user, the route's user and the route's loan
 * settings. Several getters are static, so the preferences live in a static field that the
 * constructor sets.
 */
public class SessionManager {

    private static final String PREF_NAME = "PellariaMovil";
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private static final String KEY_ID_USER = "idUser";
    private static final String KEY_ID_USER_RUTA = "idUserRuta";
    private static final String KEY_INTERES_RUTA = "interesRuta";
    private static final String KEY_MAX_PRESTAMO = "maxPrestamo";
    private static final String KEY_INT_ACTIVO = "intActivo";
    private static final String KEY_POSICION = "posicionPrestamo";

    private static SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setLogin(boolean isLoggedIn) {
        pref.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).commit();
    }

    public void setIdUser(String idUser) {
        pref.edit().putString(KEY_ID_USER, idUser).commit();
    }

    public String getIdUser() {
        return pref.getString(KEY_ID_USER, "");
    }

    public void setIdUserRuta(String idUserRuta) {
        pref.edit().putString(KEY_ID_USER_RUTA, idUserRuta).commit();
    }

    public static String getIdUserRuta() {
        return pref.getString(KEY_ID_USER_RUTA, "");
    }

    /** The route's interest rate, which the loan forms read as getPrefIntRuta. */
    public void setPrefInteres(String interes) {
        pref.edit().putString(KEY_INTERES_RUTA, interes).commit();
    }

    public static String getPrefIntRuta() {
        return pref.getString(KEY_INTERES_RUTA, "");
    }

    public void setPrefMaxPrestamo(String maximo) {
        pref.edit().putString(KEY_MAX_PRESTAMO, maximo).commit();
    }

    public static String getPrefMaxPrestamo() {
        return pref.getString(KEY_MAX_PRESTAMO, "0");
    }

    public void setPrefIntActivo(String activo) {
        pref.edit().putString(KEY_INT_ACTIVO, activo).commit();
    }

    public static String getPrefIntActivo() {
        return pref.getString(KEY_INT_ACTIVO, "0");
    }

    /** The position of the loan last opened, which NuevoPrestamoAnt reads as getPosPrestamo. */
    public void setPrefPosicion(String posicion) {
        pref.edit().putString(KEY_POSICION, posicion).commit();
    }

    public static String getPosPrestamo() {
        return pref.getString(KEY_POSICION, "");
    }

    public static void deletePreferences() {
        pref.edit().clear().commit();
    }
}
