/*
 * Turns one museum JSON record into list data: an id, a translated title and description, an
 * optional photo and a location. Museums sort by their distance from a point that setDistance
 * supplies, so until it is called every distance is 0 and all museums compare equal.
 */
package lt.lannenex.enfoguidebase.enfoguide.Models;

import android.content.Context;
import android.location.Location;

import lt.lannenex.enfoguidebase.enfoguide.Common;
import lt.lannenex.enfoguidebase.enfoguide.Core;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

import org.json.JSONObject;

public class MuseumListModel implements Comparable {

    private int mId;
    private double mDistance;
    private Location mLocation;
    private MediaModel mPhoto;
    private JSONObject mJSON;
    private String mTitle;
    private String mDescription;

    public MuseumListModel(Context context, JSONObject json)
    {
        try {
            mJSON = json;
            mId = json.getInt("Id");
            mTitle = Core.getTranslation(context, json.getString("Name"));
            mDescription = Core.getTranslation(context, json.getString("Description"));

            // The photo is optional, so a museum without one leaves getPhoto returning null.
            if(!Common.isNull(json, "Photo"))
            {
                mPhoto = new MediaModel(json.getJSONObject("Photo"));
            }

            double lat = json.getDouble("LocationLatitude");
            double lng = json.getDouble("LocationLongitude");
            mLocation = new Location("MuseumLocation");
            mLocation.setLatitude(lat);
            mLocation.setLongitude(lng);

        } catch (Exception ex) {
            // Failures are only logged, so one bad field leaves every later field unset; for
            // example, a missing LocationLatitude leaves mLocation null, and setDistance then does
            // nothing.
            ex.printStackTrace();
        }
    }

    public int getId(){
        return mId;
    }

    public String getTitle(){
        return mTitle;
    }

    public String getDescription(){
        return mDescription;
    }

    public MediaModel getPhoto(){
        return mPhoto;
    }

    public double getDistance() { return  mDistance;}

    public void setDistance(Location loc ) {
        if(mLocation != null && loc != null) {
            // distanceTo measures in metres; a null argument or an unset location keeps the
            // previous distance.
            mDistance = mLocation.distanceTo(loc);
        }
    }

    public JSONObject getJSON()
    {
        return mJSON;
    }

    @Override
    public int compareTo(Object o) {
        MuseumListModel compareToObject = ((MuseumListModel)o);
        // The difference is cast to int, so distances less than a metre apart compare as equal:
        // 10.4 - 9.8 = 0.6, which truncates to 0.
        return (int) (getDistance() - compareToObject.getDistance());
    }

}
