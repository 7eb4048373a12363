/*
 * Shows an exhibition's gallery images in a swipeable pager, with a bottom toolbar wired to the
 * host activity. The host must implement OnExhibitionSelectedListener; onAttach captures it and
 * onCreateView hands it to the toolbar. The exhibition arrives as a JSON string under the "data"
 * argument. Its "Gallery" array becomes the pager's media list, and the adapter is attached only
 * after the root view has been measured.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Adapters.GalleryImageAdapter;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.BottomToolbar;
import lt.lannenex.enfoguidebase.enfoguide.Interfaces.OnExhibitionSelectedListener;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

import org.json.JSONObject;

public class GalleryFragment extends Fragment {

    private OnExhibitionSelectedListener _onExhibitionSelectedListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement the listener, this cast throws ClassCastException.
            // The exception is only printed, so the field stays null and that null is later passed
            // to the toolbar.
            _onExhibitionSelectedListener = (OnExhibitionSelectedListener) context;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_gallery, container, false);

        Bundle bundle = getArguments();
        // Arguments must be set before the fragment is shown. A missing or malformed "data" string
        // makes the JSON parsing below throw, which leaves the pager without an adapter.
        String data = bundle.getString("data");
        try {
            JSONObject exhibition = new JSONObject(data);

            final ViewPager viewPager = (ViewPager)view.findViewById(R.id.galleryPager);
            final ArrayList<MediaModel> mediaModels = MediaModel.GetFromJSONArray(exhibition.getJSONArray("Gallery"));

            BottomToolbar btnToolbar = (BottomToolbar)view.findViewById(R.id.infoBottomToolbar);
            btnToolbar.setOnExhibitionSelectedListener(_onExhibitionSelectedListener);

            ViewTreeObserver vto = view.getViewTreeObserver();

            // The adapter needs the measured size, so it is set after the first layout pass
            if(vto.isAlive())
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Unregistering first means the adapter is built once, on the first layout
                        // pass, instead of again on every later layout.
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        GalleryImageAdapter imgAdapter = new GalleryImageAdapter(view.getContext(), mediaModels, view.getMeasuredWidth(),view.getMeasuredHeight());
                        viewPager.setAdapter(imgAdapter);
                    }
                });

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return view;
    }
}
