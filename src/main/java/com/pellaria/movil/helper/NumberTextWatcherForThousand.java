/*
 * Rewrites an amount field after every edit so that its integer part shows comma groups of three,
 * keeping any decimal part as typed.
 */
package com.pellaria.movil.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Regroups the digits typed in an amount field with thousands commas: "1500000" shows "1,500,000".
 */
public class NumberTextWatcherForThousand implements TextWatcher {

    private final EditText editText;

    public NumberTextWatcherForThousand(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Old commas are dropped first, so regrouping starts from bare digits. A part before the
        // dot that is empty or holds non-digits, such as "-5", is left as typed.
        String valor = s.toString().replace(",", "");
        int punto = valor.indexOf('.');
        String entero = punto < 0 ? valor : valor.substring(0, punto);
        if (entero.isEmpty() || !entero.matches("\\d+")) {
            return;
        }
        StringBuilder agrupado = new StringBuilder();
        for (int i = 0; i < entero.length(); i++) {
            // A comma goes before each digit that has a multiple of three digits after it. For
            // "12345" only i=2 qualifies, giving "12,345".
            if (i > 0 && (entero.length() - i) % 3 == 0) {
                agrupado.append(',');
            }
            agrupado.append(entero.charAt(i));
        }
        if (punto >= 0) {
            agrupado.append(valor.substring(punto));
        }
        String texto = agrupado.toString();
        // Skipping unchanged text, and detaching the watcher around setText, keeps this method
        // from re-entering itself. The cursor is then moved to the end.
        if (!texto.equals(s.toString())) {
            editText.removeTextChangedListener(this);
            editText.setText(texto);
            editText.setSelection(texto.length());
            editText.addTextChangedListener(this);
        }
    }
}
