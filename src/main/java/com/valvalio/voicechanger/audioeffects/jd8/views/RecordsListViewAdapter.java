/*
 * Shows a list of recordings as rows: getView builds each row from the item at that position,
 * filling in its title, date and duration text. It stores a ViewHolder as the row's tag. The play
 * button's tag holds the item itself, so a click handler can tell which recording was pressed.
 */
package com.valvalio.voicechanger.audioeffects.jd8.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvalio.voicechanger.audioeffects.jd8.R;

import java.util.List;

public class RecordsListViewAdapter extends ArrayAdapter<RecordsListViewItem> {
    private final Context context;
    /**
     * The same list given to super, so getView's position indexes the same items the adapter
     * counts.
     */
    private final List<RecordsListViewItem> recordsList;

    public RecordsListViewAdapter(Context context, List<RecordsListViewItem> recordsList) {
        super(context, R.layout.records_list_row, recordsList);
        this.recordsList = recordsList;
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so a new row is inflated on every call; with a null parent, the
        // root's layout params from the XML are not applied.
        View rowView = inflater.inflate(R.layout.records_list_row, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.position = position;
        viewHolder.recordName = rowView.findViewById(R.id.item_title);
        viewHolder.recordName.setText(this.recordsList.get(position).getName());
        viewHolder.recordDate = rowView.findViewById(R.id.item_date);
        viewHolder.recordDate.setText(this.recordsList.get(position).getDate());
        viewHolder.recordDuration = rowView.findViewById(R.id.item_duration);
        viewHolder.recordDuration.setText(this.recordsList.get(position).getDuration());
        viewHolder.playButton = rowView.findViewById(R.id.item_play);
        // A focusable child in a list row would take the touch and stop the row's own item click,
        // so the button is made non-focusable.
        viewHolder.playButton.setFocusable(false);
        viewHolder.recordIcon = rowView.findViewById(R.id.item_logo);
        rowView.setTag(viewHolder);
        viewHolder.playButton.setTag(this.recordsList.get(position));
        return rowView;
    }

    /**
     * Holds the row's looked-up views; recordIcon is found, but no image is set on it here.
     */
    static class ViewHolder {
        protected ImageButton playButton;
        protected int position;
        protected TextView recordDate;
        protected TextView recordDuration;
        protected ImageView recordIcon;
        protected TextView recordName;

        ViewHolder() {
        }
    }
}
