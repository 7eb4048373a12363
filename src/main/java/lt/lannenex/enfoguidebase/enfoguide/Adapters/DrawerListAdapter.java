/*
 * Supplies the rows of the navigation drawer list from a list of DrawerItem objects, each row
 * showing the item's icon resource and its title. The list is held by reference, so the row count
 * follows whatever the caller puts in it, and each row id is just its position.
 */
package lt.lannenex.enfoguidebase.enfoguide.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Models.DrawerItem;

public class DrawerListAdapter extends BaseAdapter {

    private Context _context;
    private ArrayList<DrawerItem> _drawerItems;

    public DrawerListAdapter (Context context, ArrayList<DrawerItem> items) {
        this._context = context;
        this._drawerItems = items;
    }

    @Override
    public int getCount() { return _drawerItems.size(); }

    @Override
    public Object getItem(int position) { return _drawerItems.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as it is; drawer_list_item is inflated, with no parent, only
        // when the list passes no view to reuse.
        if (view == null) {
            LayoutInflater inflator = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflator.inflate(R.layout.drawer_list_item, null);
        }
        ImageView icon = (ImageView) view.findViewById(R.id.drawer_list_icon);
        TextView label = (TextView) view.findViewById(R.id.drawer_list_title);

        icon.setImageResource(_drawerItems.get(position).getIcon());
        label.setText(_drawerItems.get(position).getTitle());

        return view;
    }

}
