/*
 * Stand-in for the ColorDialog library's PromptDialog, which no package registry serves: a plain
 * dialog with a coloured title for its type, the text and one positive button that calls the
 * listener.
 */
package cn.refactor.lib.colordialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PromptDialog extends Dialog {

    public interface OnPositiveListener {
        void onClick(PromptDialog dialog);
    }

    private final TextView titulo;
    private final TextView contenido;
    private final Button boton;

    public PromptDialog(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        titulo = new TextView(context);
        titulo.setTextColor(Color.WHITE);
        titulo.setPadding(16, 16, 16, 16);
        contenido = new TextView(context);
        contenido.setPadding(16, 16, 16, 16);
        boton = new Button(context);
        layout.addView(titulo);
        layout.addView(contenido);
        layout.addView(boton);
        setContentView(layout);
        setDialogType(1);
    }

    /** 2 = refused (red), 3 = success (green), 4 = warning (amber); anything else is blue. */
    public PromptDialog setDialogType(int tipo) {
        int color = tipo == 2 ? Color.rgb(198, 40, 40) : tipo == 3 ? Color.rgb(46, 125, 50)
                : tipo == 4 ? Color.rgb(230, 81, 0) : Color.rgb(21, 101, 192);
        titulo.setBackgroundColor(color);
        return this;
    }

    public PromptDialog setAnimationEnable(boolean enable) {
        // The flag is ignored, so this stub never animates, whereas the library's PromptDialog
        // animates its appearance when animation is enabled.
        return this;
    }

    public PromptDialog setTitleText(CharSequence text) {
        titulo.setText(text);
        return this;
    }

    public PromptDialog setContentText(CharSequence text) {
        contenido.setText(text);
        return this;
    }

    public PromptDialog setPositiveListener(CharSequence text, final OnPositiveListener listener) {
        boton.setText(text);
        boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(PromptDialog.this);
            }
        });
        return this;
    }
}
