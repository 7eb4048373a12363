/*
 * Shows a JSONArray of stored tickets as rows built in code on every getView. setData swaps the
 * array and redraws; getItem gives the position's JSONObject, or null when it has none.
 */
package lt.lannenex.enfoguidebase.enfoguide.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomTextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stored tickets: name, code and whether a checker has checked it. Rows are built in code;
 * the check box only shows the state, so a tap goes to the list's item click.
 */
public class TicketsAdapter extends BaseAdapter {

    private Context Context;
    private JSONArray Data;

    public TicketsAdapter(Context context, JSONArray data) {
        this.Context = context;
        this.Data = data;
    }

    @Override
    public int getCount() {
        // A null array counts as empty.
        return Data == null ? 0 : Data.length();
    }

    @Override
    public Object getItem(int position) {
        JSONObject ticket = null;

        try {
            ticket = Data.getJSONObject(position);
        } catch (Exception e) { }

        return ticket;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout rowView = new LinearLayout(this.Context);
        rowView.setOrientation(LinearLayout.HORIZONTAL);

        try {
            JSONObject ticket = Data.getJSONObject(position);

            CustomTextView name = new CustomTextView(this.Context);
            // Name is optional and shows empty when missing; Code below is required and a missing
            // one throws, leaving a row with only the name.
            name.setText(ticket.optString("Name"));
            rowView.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            CustomTextView code = new CustomTextView(this.Context);
            code.setText(ticket.getString("Code"));
            rowView.addView(code);

            CheckBox checked = new CheckBox(this.Context);
            // A missing Checked reads as false.
            checked.setChecked(ticket.optBoolean("Checked"));
            checked.setClickable(false);
            // A focusable child would keep the ListView from delivering the row's item click.
            checked.setFocusable(false);
            rowView.addView(checked);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rowView;
    }

    public void setData(JSONArray data) {
        this.Data = data;
        this.notifyDataSetChanged();
    }
}
