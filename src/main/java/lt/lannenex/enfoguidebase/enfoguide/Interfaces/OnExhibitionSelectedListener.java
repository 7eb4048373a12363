/*
 * Callback contract a host implements to hear when an exhibition or tour is picked, positioned or
 * closed, and to keep an exhibition screen's search and open-item state.
 */
package lt.lannenex.enfoguidebase.enfoguide.Interfaces;

import lt.lannenex.enfoguidebase.enfoguide.Models.ExhibitionFragmentState;

import org.json.JSONObject;

public interface OnExhibitionSelectedListener {
    public void onExhibitionSelected(JSONObject jsonObject);

    public void onExhibitionPosition(JSONObject jsonObject);
    public void onExhibitionClosed();

    public void onTourSelected(JSONObject tour);
    public void saveExhibitionState(ExhibitionFragmentState state);
}
