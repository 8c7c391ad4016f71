/*
 * Stand-in for the toast library MyDynamicToast, which no package registry serves: each message
 * is shown as a plain Toast.
 */
package com.desai.vatsal.mydynamictoast;

import android.content.Context;
import android.widget.Toast;

public class MyDynamicToast {

    public static void informationMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void successMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void errorMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void warningMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
