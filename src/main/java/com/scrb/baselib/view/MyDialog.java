/*
 * Builds a title-less dialog from the dialog_my layout: the message goes into tv_msg, tv_cancel
 * only dismisses, and tv_confirm dismisses and then notifies. Subclasses such as FirstDialog reuse
 * these view ids and can relabel the views or replace their handlers after this constructor
 * returns. Setting a listener is optional, and confirm still closes the dialog when none is set.
 */
package com.scrb.baselib.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lorvivan.com.R;
import com.scrb.baselib.entity.DialogType;

/** A message with cancel and confirm, or with confirm alone (ONLY_BTN_DIALOG, which can't be dismissed otherwise). */
public class MyDialog extends Dialog {
    private OnDialogListener listener;

    public MyDialog(Context context, CharSequence msg) {
        this(context, msg, DialogType.DEFAULT_DIALOG);
    }

    public MyDialog(Context context, CharSequence msg, DialogType type) {
        super(context);
        // requestWindowFeature has to come before setContentView, because the platform throws if a
        // feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_my);
        ((TextView) findViewById(R.id.tv_msg)).setText(msg);
        View cancel = findViewById(R.id.tv_cancel);
        cancel.setOnClickListener(v -> dismiss());
        if (type == DialogType.ONLY_BTN_DIALOG) {
            cancel.setVisibility(View.GONE);
            setCancelable(false);
        }
        findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onConfirm();
        });
    }

    /** Runs after the confirm button closes the dialog. */
    public void setDialogListener(OnDialogListener listener) {
        this.listener = listener;
    }

    public interface OnDialogListener {
        void onConfirm();
    }
}
