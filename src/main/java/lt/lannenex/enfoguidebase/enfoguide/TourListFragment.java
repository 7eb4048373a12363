/*
 * Lists the current museum's tours, parsed from its "Tours" string, with TourListAdapter. A tapped
 * row is passed to the host activity through onTourSelected. When a tour is already running
 * (TourState.TourId above 0), that tour is passed on at once during view creation, so returning to
 * the list reopens it.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Adapters.TourListAdapter;
import lt.lannenex.enfoguidebase.enfoguide.Interfaces.OnExhibitionSelectedListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class TourListFragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView; it stays null if the host activity does not
     * implement the interface.
     */
    private OnExhibitionSelectedListener _onExhibitionSelectedListener;

    public TourListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tour_list, container, false);
        try {
            JSONObject currentMuseum = DataManager.getCurrentMuseum(getContext());

            final JSONArray tours = new JSONArray(currentMuseum.getString("Tours"));

            final TourListAdapter adapter = new TourListAdapter(getContext(), tours, DataManager.getCurrentMuseumId(getContext()));
            ListView tourList = (ListView)v.findViewById(R.id.tourList);
            tourList.setAdapter(adapter);


            tourList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    _onExhibitionSelectedListener.onTourSelected((JSONObject)adapter.getItem(position));
                }
            });

            // Only the first tour whose Id matches is passed on.
            if(ContainerActivity.TourState.TourId > 0) {
                for(int i = 0; i < tours.length(); i++) {
                    JSONObject tour = tours.getJSONObject(i);
                    int tId = tour.getInt("Id");
                    if(tId == ContainerActivity.TourState.TourId) {
                        _onExhibitionSelectedListener.onTourSelected(tours.getJSONObject(i));
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnExhibitionSelectedListener; if it does not, the
            // failed cast is caught and row taps later hit a null listener.
            _onExhibitionSelectedListener = (OnExhibitionSelectedListener) context;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
