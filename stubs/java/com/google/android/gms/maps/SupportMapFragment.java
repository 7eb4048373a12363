// Stand-in for Google Maps' SupportMapFragment: a support Fragment showing the stand-in GoogleMap's view so
// the app's code runs under Robolectric.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;

    public GoogleMap getMap() {
        if (mMap == null)
            mMap = new GoogleMap(getActivity());
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getMap().getView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMap.setResumed(true);
    }

    @Override
    public void onPause() {
        mMap.setResumed(false);
        super.onPause();
    }
}
