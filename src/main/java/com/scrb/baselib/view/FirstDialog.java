/*
 * Builds a non-cancelable agreement dialog on MyDialog's layout. It replaces the message with text
 * whose two bracketed phrases are clickable spans, and it relabels the cancel and confirm views as
 * refuse and agree. Every tap goes to one OnDialogListener: the two span clicks, the refuse view
 * (which dismisses first) and the agree view, which reaches the listener through MyDialog's
 * confirm hook. setOnDialogListener has to be called before the dialog is shown, because each
 * callback calls the listener directly.
 */
package com.scrb.baselib.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.lorvivan.com.R;
import com.scrb.baselib.entity.DialogType;

/** The first-run agreement: links to the user agreement and the privacy policy, then agree or not. */
public class FirstDialog extends MyDialog {
    private OnDialogListener listener;

    public FirstDialog(Context context) {
        super(context, "", DialogType.DEFAULT_DIALOG);
        // With cancel turned off, back and outside taps do nothing, so only the two buttons can
        // close the dialog.
        setCancelable(false);
        String text = "欢迎使用" + context.getString(R.string.app_name)
                + "！请您仔细阅读《用户协议》与《隐私政策》，同意后即可开始使用。";
        SpannableString content = new SpannableString(text);
        link(content, "《用户协议》", () -> listener.onUserAgreement());
        link(content, "《隐私政策》", () -> listener.onPrivacy());
        TextView tvContent = findViewById(R.id.tv_msg);
        tvContent.setText(content);
        // LinkMovementMethod makes the TextView pass taps to its ClickableSpans; without it the
        // phrases would show but never respond.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        TextView tvNotAgree = findViewById(R.id.tv_cancel);
        tvNotAgree.setText("不同意");
        // Replaces the dismiss-only handler that MyDialog put on this view, so refusing also
        // notifies the listener.
        tvNotAgree.setOnClickListener(v -> {
            dismiss();
            listener.onNotAgree();
        });
        ((TextView) findViewById(R.id.tv_confirm)).setText("同意");
        setDialogListener(() -> listener.onAgree());
    }

    private static void link(SpannableString text, String part, Runnable onClick) {
        // Finds the first occurrence of part and spans from its start to start plus its length;
        // the phrase has to appear in the text.
        int start = text.toString().indexOf(part);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onClick.run();
            }
        }, start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void setOnDialogListener(OnDialogListener listener) {
        this.listener = listener;
    }

    public interface OnDialogListener {
        void onAgree();

        void onNotAgree();

        void onUserAgreement();

        void onPrivacy();
    }
}
