/*
 * Shows a welcome toast, then a dialog asking for a numeric access code. A code equal to
 * AppConfig.CODE opens LoginActivity and closes this screen; any other code shows "Codigo
 * Incorrecto" and leaves the dialog open so the user can try again. The ok button's handler is
 * attached only once the dialog is shown. The activity finishes whenever it is paused.
 */
package com.pellaria.movil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.desai.vatsal.mydynamictoast.MyDynamicToast;
import com.pellaria.movil.app.AppConfig;

public class SplashActivity extends Activity {

    /** Called when the activity is first created. */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Toast.makeText(SplashActivity.this,"Bienvenido", Toast.LENGTH_SHORT).show();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("CODIGO ACCESO");
        builder.setMessage("Ingrese Codigo");

        // The null listener is replaced in onShow, because the default positive handler would
        // close the dialog even after a wrong code.
        builder.setPositiveButton("ok", null);
        builder.setNegativeButton("cancel", null);
        // Back and outside touches cannot dismiss the dialog.
        builder.setCancelable(false);

        final EditText input = new EditText(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(layoutParams);
        // Shows a numeric keypad and masks the digits as they are typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        builder.setView(input);
        builder.setIcon(R.drawable.key);

        final AlertDialog mAlertDialog = builder.create();
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // getButton only returns the button after the dialog has been shown, so the
                // listener is attached here rather than before show().
                Button b = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The text is compared exactly as typed, without trimming.
                        if(AppConfig.CODE.equals(input.getText().toString())){
                            MyDynamicToast.informationMessage(SplashActivity.this,"Ingresando...");
                            Intent i = new Intent(SplashActivity.this, LoginActivity.class);
                            startActivity(i);
                            // Finishing removes the splash from the back stack, so Back from the
                            // login screen does not return to the code prompt.
                            finish();
                        }else{
                            MyDynamicToast.informationMessage(SplashActivity.this,"Codigo Incorrecto");
                        }

                    }
                });
            }
        });

        mAlertDialog.show();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Any pause ends this activity, so the code must be entered again the next time the screen
        // is started.
        finish();
    }
}
