/*
 * Small static helpers: a connectivity check, the device's current day and time as fixed-pattern
 * strings, and decimal strings turned into grouped display amounts. Each call builds its own
 * formatter, so no formatter state is shared between calls.
 */
package com.pellaria.movil.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shared helpers: connectivity, the dates sent to the server and the amounts shown with thousands
 * commas (callers strip the commas to parse them back).
 */
public class Utilidades {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null result means there is no active network, and a network must be both available and
        // connected to count as online.
        return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
    }

    public static String dateTimeActual() {
        // Locale.US keeps ASCII digits in the date whatever the device language is.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String diaActual() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String diaSiguiente() {
        Calendar c = Calendar.getInstance();
        // Adding to DATE rolls over month and year ends, so on the last day of a month the result
        // is the first day of the next.
        c.add(Calendar.DATE, 1);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /** "4166.6665" gives "4,166.67" and "1.0E7" gives "10,000,000". */
    public static String formatNumber(String numero) {
        return format(numero, "#,##0.##");
    }

    /** "100000.0" gives "100,000". */
    public static String formatNumberInt(String numero) {
        return format(numero, "#,##0");
    }

    private static String format(String numero, String patron) {
        DecimalFormat df = new DecimalFormat(patron, DecimalFormatSymbols.getInstance(Locale.US));
        df.setRoundingMode(RoundingMode.HALF_UP);
        // BigDecimal keeps the written digits exactly, so HALF_UP rounds what was passed: "2.005"
        // gives "2.01". Null, blank or non-numeric text throws instead of formatting.
        return df.format(new BigDecimal(numero.trim()));
    }
}
