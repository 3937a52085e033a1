/*
 * Stand-in for OptionsPickerBuilder of com.xuexiang.xui, which no registry serves: only the members that
 * the app calls, for one level of options. The picker lists the options with the given one chosen; a
 * tap goes to the listener as options1, and the picker closes unless the listener returns true.
 */
package com.xuexiang.xui.widget.picker.widget.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class OptionsPickerBuilder {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private String title;
    private int selected;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public OptionsPickerBuilder setTitleText(String title) {
        this.title = title;
        return this;
    }

    public OptionsPickerBuilder setSelectOptions(int option1) {
        selected = option1;
        return this;
    }

    public <T> OptionsPickerView<T> build() {
        return new OptionsPickerView<>();
    }

    public class OptionsPickerView<T> {
        private CharSequence[] labels = {};

        public void setPicker(T[] options1Items) {
            labels = new CharSequence[options1Items.length];
            for (int i = 0; i < labels.length; i++) labels[i] = String.valueOf(options1Items[i]);
        }

        public void show() {
            new AlertDialog.Builder(context).setTitle(title).setSingleChoiceItems(labels, selected, (dialog, which) -> {
                // options2 and options3 are always 0 here, whereas the library reports the
                // positions of its second and third wheels when they are set.
                if (!listener.onOptionsSelect(null, which, 0, 0)) dialog.dismiss();
            }).show();
        }
    }

    public interface OnOptionsSelectListener {
        boolean onOptionsSelect(View v, int options1, int options2, int options3);
    }
}
