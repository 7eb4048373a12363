package lt.lannenex.enfoguidebase.enfoguide.Adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Lists NameValue entries, each row showing its Name at the given text size in pixels. getItem
 * returns the NameValue.
 */
public class NameValueAdapter extends ArrayAdapter<NameValue> {

    private int TextSize;

    public NameValueAdapter(Context context, NameValue[] values, int textSize) {
        super(context, android.R.layout.simple_list_item_1, values);
        this.TextSize = textSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView rowView = (TextView) super.getView(position, convertView, parent);
        rowView.setText(getItem(position).Name);
        rowView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize);
        return rowView;
    }
}
