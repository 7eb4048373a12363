/*
 * Tracks one exhibition's beacon distance reading and an order index, and sorts such entries. Each
 * distance update opens a validity window of GONE_TIME ms. invalidateIfOld, once that window has
 * passed, resets the distance to the sentinel and moves the entry one index past DataManager's
 * last index. compareTo orders entries for sorting by distance, then id, then index or name.
 */
package lt.lannenex.enfoguidebase.enfoguide.Models;

import java.util.Calendar;
import java.util.Date;

import lt.lannenex.enfoguidebase.enfoguide.DataManager;

public class ExhibitionPosition implements Comparable{
    private int index;
    /**
     * Sentinel for no current reading; it is below any real reading, and because larger distances
     * sort first such entries end up last.
     */
    private int DEFAULT_DISTANCE = -9999;
    /**
     * Milliseconds a reading stays valid before invalidateIfOld may reset it.
     */
    private int GONE_TIME = 10000;
    private int distance;
    private String beaconSerial;
    private int exhibitionId;
    private Date lastUpdate;
    private Date maxDate;
    private String name;

    public ExhibitionPosition(int exhibitionId, String beaconSerial, String name) {
        this.exhibitionId = exhibitionId;
        this.beaconSerial = beaconSerial;
        this.distance = DEFAULT_DISTANCE;
        lastUpdate = new Date();
        // Quotes are stripped from the name used for tie-break sorting; a null name throws
        // NullPointerException.
        this.name = name.replace("\"", "").replace("\'", "");
    }

    public int getIndex() {

        return index;
    }

    public void setIndex(int index) {
        this.index = index;
        lastUpdate = new Date();
    }

    public int getDistance() {
        return distance;
    }

    /**
     * Each reading refreshes lastUpdate and moves maxDate to now plus GONE_TIME, so a reading at
     * time t stays valid until t + 10000 ms.
     */
    public void setDistance(int distance) {
        this.distance = distance;
        lastUpdate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.MILLISECOND, GONE_TIME);
        maxDate = calendar.getTime();
    }

    public void setDefaultDistance() {
        this.distance = DEFAULT_DISTANCE;
        lastUpdate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.MILLISECOND, GONE_TIME);
        maxDate = calendar.getTime();
    }

    public String getBeaconSerial() {
        return beaconSerial;
    }

    public int getExhibitionId() {
        return exhibitionId;
    }


    @Override
    public int compareTo(Object compareModel) {
        ExhibitionPosition other = (ExhibitionPosition) compareModel;
        int dif = 0;
        int compareDistance = other.getDistance();
        int compareIndex = other.getIndex();
        if(compareDistance == getDistance() && compareIndex == getIndex())
            dif = getName().compareTo(other.getName());
        else {
            // Larger distance sorts first: for distances 5 and 3 the entry at 5 gets 3 - 5 = -2
            // and comes first. Equal distances fall back to the higher exhibition id first.
            dif = compareDistance - getDistance();
            if(dif == 0)
                dif = other.getExhibitionId() - getExhibitionId();
            // When neither entry has a reading, the index alone decides and the higher index comes
            // first, overriding the id tie-break.
            if(this.distance == DEFAULT_DISTANCE && compareDistance == DEFAULT_DISTANCE)
                dif = compareIndex - getIndex();
        }
        return dif;
    }

    public String getName() {
        return name;
    }

    public void invalidateIfOld() {
        Date nowDate = new Date();
        if(maxDate != null && lastUpdate != null && maxDate.before(nowDate)) {
            setDefaultDistance();
            DataManager.updateMax();
            setIndex(DataManager.getLastIndex() + 1);
            // setDefaultDistance has just reopened the window, so clearing maxDate stops this
            // entry from being invalidated again until a new distance is set.
            maxDate = null;
        }
    }

    public void setId(int index) {
        this.exhibitionId = index;
    }
}
