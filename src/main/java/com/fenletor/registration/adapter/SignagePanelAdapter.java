package com.fenletor.registration.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenletor.registration.data.SignagePanel;

import java.util.List;

/**
 * Spinner adapter of the registration dialog's panel list: each row shows the panel's name, in
 * the given row layout and in the drop-down layout set with setDropDownViewResource.
 */
public class SignagePanelAdapter extends ArrayAdapter<SignagePanel> {

    public SignagePanelAdapter(Context context, int resource, List<SignagePanel> panels) {
        super(context, resource, panels);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showName(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showName(super.getDropDownView(position, convertView, parent), position);
    }

    private View showName(View row, int position) {
        if (row instanceof TextView) {
            SignagePanel panel = getItem(position);
            ((TextView) row).setText(panel == null ? "" : panel.getName());
        }
        return row;
    }
}
