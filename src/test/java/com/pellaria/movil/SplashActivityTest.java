/*
 * Checks the access-code prompt of SplashActivity: a wrong code shows "Codigo Incorrecto" and
 * opens nothing, while AppConfig.CODE opens LoginActivity and finishes the splash.
 */
package com.pellaria.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.pellaria.movil.app.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void wrongCodeStaysAndRightCodeOpensLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's custom view is the EditText the code is typed into.
        EditText input = (EditText) shadowOf(dialog).getView();

        input.setText("0000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Codigo Incorrecto", ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
        // A null next activity proves the refused code started no intent at all.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        // The same dialog and field take the second attempt after the refusal.
        input.setText(AppConfig.CODE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
