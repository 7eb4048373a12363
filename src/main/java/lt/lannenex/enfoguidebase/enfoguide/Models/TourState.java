/*
 * Mutable tour progress: visited item ids, an open flag, the current exhibition, the tour id and
 * its JSON. Only the visited list starts non-null.
 */
package lt.lannenex.enfoguidebase.enfoguide.Models;

import java.util.ArrayList;

import org.json.JSONObject;

public class TourState {
    public ArrayList<Integer> VisitedTourItems;
    public boolean IsTourOpen;
    public int CurrentExhibitionId;
    public int TourId;
    public JSONObject TourData;

    public TourState() {
        VisitedTourItems = new ArrayList<>();
    }
}
