/*
 * Stand-in for MaterialSpinner of com.xuexiang.xui, which no registry serves: only the members that the
 * app calls. It shows the selected item; a tap runs the click listener and, when there is another item
 * to choose, drops the items down; a pick becomes the selected item and goes to the listener.
 */
package com.xuexiang.xui.widget.spinner.materialspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MaterialSpinner extends TextView {
    private List<Object> items = new ArrayList<>();
    private int selectedIndex;
    private OnItemSelectedListener listener;

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    /** Takes a copy of the items and selects the first. */
    public void setItems(List<?> items) {
        this.items = new ArrayList<>(items);
        selectedIndex = 0;
        setText(items.isEmpty() ? "" : String.valueOf(items.get(0)));
    }

    public void setSelectedIndex(int position) {
        selectedIndex = position;
        setText(String.valueOf(items.get(position)));
    }

    public List<Object> getItems() {
        return items;
    }

    public Object getSelectedItem() {
        return items.isEmpty() ? null : items.get(selectedIndex);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (items.size() > 1) {
            ListPopupWindow popup = new ListPopupWindow(getContext());
            popup.setAnchorView(this);
            popup.setModal(true);
            popup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
            popup.setOnItemClickListener((parent, view, position, id) -> {
                popup.dismiss();
                selectedIndex = position;
                setText(String.valueOf(items.get(position)));
                if (listener != null) listener.onItemSelected(this, position, id, items.get(position));
            });
            popup.show();
        }
        return handled;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(MaterialSpinner view, int position, long id, Object item);
    }
}
