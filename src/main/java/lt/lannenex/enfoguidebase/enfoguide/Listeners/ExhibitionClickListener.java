/*
 * Passes list item clicks on to the exhibitions adapter. The click's position goes to the adapter
 * together with the toolbar and the selection callback fixed at construction, and the adapter
 * opens the matching exhibition.
 */
package lt.lannenex.enfoguidebase.enfoguide.Listeners;

import android.view.View;
import android.widget.AdapterView;

import lt.lannenex.enfoguidebase.enfoguide.Adapters.ExhibitionsAdapter;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.BottomToolbar;
import lt.lannenex.enfoguidebase.enfoguide.Interfaces.OnExhibitionSelectedListener;

public class ExhibitionClickListener implements AdapterView.OnItemClickListener {
    private ExhibitionsAdapter _adapter;
    private BottomToolbar _bottomToolbar;
    private OnExhibitionSelectedListener _selectListener;

    public ExhibitionClickListener(ExhibitionsAdapter adapter, BottomToolbar bottomToolbar, OnExhibitionSelectedListener selectListener) {
        _adapter = adapter;
        _bottomToolbar = bottomToolbar;
        _selectListener = selectListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row view and the id are ignored, so the position alone picks the exhibition.
        _adapter.openExhibitionByPosition(_bottomToolbar, position, _selectListener);
    }
}
