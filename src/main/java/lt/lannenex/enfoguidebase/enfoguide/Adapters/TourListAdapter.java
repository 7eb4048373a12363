/*
 * Binds a JSONArray of tour objects to recycled listitem_tour rows. Title is a translation JSON
 * resolved through Core.getTranslation. The photo is shown only when the tour has a Photo and its
 * file already exists in the museum's folder, decoded at screen width and height 200; nothing is
 * fetched here, so a missing file leaves the photo blank.
 */
package lt.lannenex.enfoguidebase.enfoguide.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Core;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomTextView;
import lt.lannenex.enfoguidebase.enfoguide.api.ApiRequestMediaImage;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists a museum's tours: the translated title over the stored tour photo.
 */
public class TourListAdapter extends BaseAdapter {

    private Context _context;
    private JSONArray _tours;
    private int _museumId;

    public TourListAdapter(Context context, JSONArray tours, int museumId) {
        _context = context;
        _tours = tours;
        _museumId = museumId;
    }

    @Override
    public int getCount() { return _tours.length(); }

    @Override
    public Object getItem(int position) {
        JSONObject tour = null;
        try {
            tour = _tours.getJSONObject(position);
        } catch (Exception ex) { ex.printStackTrace(); }
        return tour;
    }

    @Override
    public long getItemId(int position) {
        // Stays 0 when the tour or its Id cannot be read.
        long id = 0;
        try {
            id = _tours.getJSONObject(position).getLong("Id");
        } catch (Exception ex) { ex.printStackTrace(); }
        return id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflates only when the list offers no row to reuse.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listitem_tour, parent, false);
        }

        try {
            JSONObject tour = _tours.getJSONObject(position);
            ((CustomTextView) view.findViewById(R.id.tourListItemTitle)).setText(Core.getTranslation(_context, tour.getString("Title")));

            ImageView photo = (ImageView) view.findViewById(R.id.tourListItemPhoto);
            // A recycled row still shows the previous tour's bitmap; clearing it first keeps a
            // tour without a stored photo from showing another's.
            photo.setImageBitmap(null);
            // Both checks are needed: has rejects a missing key, isNull rejects a Photo that is
            // JSON null.
            if (tour.has("Photo") && !tour.isNull("Photo")) {
                MediaModel ph = new MediaModel(tour.getJSONObject("Photo"));
                // The file sits in the museum's folder, e.g. museum 7 and "12.jpg" give
                // files/7/12.jpg.
                File file = new File(Core.getFilePath(_context, _museumId, ph.GetFileName()));
                if (file.exists())
                    photo.setImageBitmap(ApiRequestMediaImage.decodeSampledBitmapFromFile(file.getAbsolutePath(), _context.getResources().getDisplayMetrics().widthPixels, 200));
            }
        } catch (Exception ex) { ex.printStackTrace(); }

        return view;
    }
}
