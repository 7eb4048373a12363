/*
 * Wraps one exhibition JSON object for data binding and derives flags and values from its fields.
 * setExhibition swaps the object and notifies binding observers of hasGallery and hasVideo only,
 * so the photo, coordinate and map getters are read on demand and are never announced. Each
 * derived getter catches every exception, including the one thrown when no object is set yet, logs
 * it, and returns false, 0 or null.
 */
package lt.lannenex.enfoguidebase.enfoguide.Models;

import android.databinding.BaseObservable;
import android.databinding.Bindable;

import lt.lannenex.enfoguidebase.BR;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

import org.json.JSONObject;

public class ExhibitionModel extends BaseObservable {
    private JSONObject Exhibition;

    public void notifyChanges() {
        notifyPropertyChanged(BR.hasGallery);
        notifyPropertyChanged(BR.hasVideo);
    }

    @Bindable
    public boolean getHasGallery() {
        boolean hasGallery = false;
        if (Exhibition != null) {
            try {
                // True only when Gallery exists, is not JSON null and is a non-empty array; a
                // non-array value throws and yields false.
                hasGallery = Exhibition.has("Gallery")
                        && !Exhibition.isNull("Gallery")
                        && Exhibition.getJSONArray("Gallery").length() > 0;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return hasGallery;
    }

    @Bindable
    public boolean getHasVideo() {
        boolean hasVideo = false;
        if (Exhibition != null) {
            try {
                // Video holds a JSON object serialized as a string, and the literal text null
                // counts as absent as well; the parsed media model then decides whether a video is
                // really there.
                if (Exhibition.has("Video") && !Exhibition.isNull("Video") &&
                        !Exhibition.getString("Video").equals("null")) {
                    MediaModel videoInfo = new MediaModel(new JSONObject(Exhibition.getString("Video")));
                    hasVideo = videoInfo.HasMedia();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return hasVideo;
    }

    public MediaModel getPhoto() {
        MediaModel photoInfo = null;
        try {
            // A present Photo that is not a JSON object throws, and the result is then null, the
            // same as a missing photo.
            photoInfo = (Exhibition.has("Photo") && !Exhibition.isNull("Photo")) ? new MediaModel(Exhibition.getJSONObject("Photo")) : null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return photoInfo;
    }

    public double getLatitude() {
        double latitude = 0;
        try {
            // A missing or non-numeric Latitude returns 0, which cannot be told apart from a real
            // zero coordinate.
            latitude = Exhibition.getDouble("Latitude");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return latitude;
    }

    public double getLongitude() {
        double longitude = 0;
        try {
            longitude = Exhibition.getDouble("Longitude");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return longitude;
    }

    public boolean getShowInMap() {
        boolean showInMap = false;
        try {
            // Only a value whose text is exactly true sets the flag, so a value such as True or 1
            // gives false.
            if(Exhibition.has("ShowInMap") && !Exhibition.isNull("ShowInMap"))
                showInMap = Exhibition.getString("ShowInMap").equals("true");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return showInMap;
    }

    public JSONObject getExhibition() {
        return Exhibition;
    }

    public void setExhibition(JSONObject value) {
        Exhibition = value;
        notifyChanges();
    }

}
