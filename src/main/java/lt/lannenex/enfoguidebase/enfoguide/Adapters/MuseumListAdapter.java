/*
 * Lists museums from a JSON array, each row showing the Name and Description values passed through
 * Core.getTranslation. A null array yields no rows, and setData swaps in a new array and refreshes
 * the list.
 */
package lt.lannenex.enfoguidebase.enfoguide.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Core;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MuseumListAdapter extends BaseAdapter {

    private Context Context;
    private JSONArray Data;

    public MuseumListAdapter(Context context, JSONArray data) {
        this.Data = data;
        this.Context = context;
    }

    @Override
    public int getCount() {
        return Data == null ? 0 : Data.length();
    }

    @Override
    public Object getItem(int position) {
        JSONObject museum = null;

        // Returns null when the position is out of range or not an object; the exception is
        // discarded.
        try {
            museum = Data.getJSONObject(position);
        } catch (Exception e) { }

        return museum;
    }
    @Override
    public long getItemId(int position) {

        // Returns 0 when the object or its Id key cannot be read.
        long id = 0;
        try {
            JSONObject museum = Data.getJSONObject(position);
            id = museum.getLong("Id");
        } catch (Exception e) { }

        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Context context = this.Context;

        // Context here names the field, not the class, but LAYOUT_INFLATER_SERVICE is static, so
        // the same constant is read. A new row is inflated on every call; convertView is not
        // reused.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.museum_row_list, parent, false);

        try {
            JSONObject museum = Data.getJSONObject(position);
            String mName = Core.getTranslation(context, museum.getString("Name"));
            String mDescription = Core.getTranslation(context, museum.getString("Description"));

            ((CustomTextView) rowView.findViewById(R.id.museum_list_name)).setText(mName);
            ((CustomTextView) rowView.findViewById(R.id.museum_list_description)).setText(mDescription);

        } catch (Exception ex) {
            // When a lookup fails, the row is returned with its text views unset.
            ex.printStackTrace();
        }

        return rowView;
    }

    public void setData(JSONArray data) {
        this.Data = data;
        this.notifyDataSetChanged();
    }

}
