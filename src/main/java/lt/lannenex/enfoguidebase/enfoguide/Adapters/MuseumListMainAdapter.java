package lt.lannenex.enfoguidebase.enfoguide.Adapters;

import android.app.Activity;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomTextView;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.ImageViewFromUrl;
import lt.lannenex.enfoguidebase.enfoguide.Models.MuseumListModel;

/**
 * Lists MuseumListModel rows: photo, title, description and distance. Once a location is known
 * the rows are sorted nearest first.
 */
public class MuseumListMainAdapter extends BaseAdapter {

    private Activity mActivity;
    private Location mLocation;
    private ArrayList<MuseumListModel> mData;

    public MuseumListMainAdapter(Activity activity, ListView list, Location location, ArrayList<MuseumListModel> data) {
        this.mActivity = activity;
        this.mData = data;
        setLocation(location);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mData.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = LayoutInflater.from(mActivity).inflate(R.layout.museum_row_list, parent, false);
        MuseumListModel museum = mData.get(position);

        ((CustomTextView) rowView.findViewById(R.id.museum_list_name)).setText(museum.getTitle());
        ((CustomTextView) rowView.findViewById(R.id.museum_list_description)).setText(museum.getDescription());
        // Distances are in metres and shown in kilometres, e.g. 1234 m gives "1.2 km". Without a
        // location the distance is left empty.
        if (mLocation != null) {
            ((CustomTextView) rowView.findViewById(R.id.museum_list_distance)).setText(String.format("%.1f km", museum.getDistance() / 1000));
        }
        if (museum.getPhoto() != null && museum.getPhoto().HasMedia()) {
            ImageViewFromUrl photo = (ImageViewFromUrl) rowView.findViewById(R.id.museum_list_photo);
            // Sized like the info screen's photo: the screen width at a height of 180.
            photo.setRequiredSize(mActivity.getResources().getDisplayMetrics().widthPixels, 180);
            photo.setMedia(museum.getPhoto(), 0);
        }

        return rowView;
    }

    /**
     * Sets every museum's distance from the location and sorts them nearest first. A null
     * location leaves the distances as they were.
     */
    public void setLocation(Location location) {
        if (location != null) {
            mLocation = location;
            for (MuseumListModel museum : mData) {
                museum.setDistance(location);
            }
        }
        refresh();
    }

    public void refresh() {
        Collections.sort(mData);
        notifyDataSetChanged();
    }
}
