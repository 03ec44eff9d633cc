/*
 * Supplies spinner rows in which the closed view and each drop-down entry both come from
 * getCustomView. That method inflates effects_spinner_row and writes the string at that position
 * into its title.
 */
package com.valvalio.voicechanger.audioeffects.jd8.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valvalio.voicechanger.audioeffects.jd8.R;

public class SpinnerViewAdapter extends ArrayAdapter<String> {

    private Activity context;
    private String[] items;

    /**
     * The resource layout only reaches super; the rows shown always use effects_spinner_row
     * instead.
     */
    public SpinnerViewAdapter(Activity context, int resource, String[] items) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent); }

    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent); }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = context.getLayoutInflater();

        // Passing parent with attachToRoot false applies its layout params without adding the row,
        // and a fresh row is inflated on each call.
        @SuppressLint("ViewHolder") View row = layoutInflater.inflate(R.layout.effects_spinner_row, parent, false);
        TextView textView = row.findViewById(R.id.item_title);
        // The position comes from the adapter's count of this same array, so it stays in range.
        textView.setText(items[position]);
        return row;
    }
}
