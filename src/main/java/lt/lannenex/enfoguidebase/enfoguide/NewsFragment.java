/*
 * Displays one news item of the current museum: its image from a local file and its translated
 * text. The "Id" argument is negated to give the position in the museum's News array, and the
 * decoded bitmap is kept in _img so onDestroy can recycle it.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomTextView;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment extends  Fragment{
    private Bitmap _img = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);

        try {
            Bundle args = getArguments();
            // Ids are stored negative, so an Id of -2 selects News entry 2.
            int newsIndex = args.getInt("Id") * -1;
            int currentMuseum = DataManager.getCurrentMuseumId(getContext());
            JSONObject currentMuseumObject = DataManager.getCurrentMuseum(getContext());

            // News is stored as a JSON string and parsed here; an index outside the array throws
            // and is caught, leaving the inflated layout without image or text.
            JSONArray news = new JSONArray(currentMuseumObject.getString("News"));
            JSONObject item = news.getJSONObject(newsIndex);

            if (item.has("Image") && !item.isNull("Image"))
            {
                MediaModel mediaModel = new MediaModel(item.getJSONObject("Image"));
                // The image file is looked up locally by museum id and media file name; if it does
                // not exist no image is set and nothing is fetched.
                File imgFile = new File(Core.getFilePath(getContext(), currentMuseum,
                        mediaModel.GetFileName()));
                ImageView myImage = (ImageView) view.findViewById(R.id.newsPhoto);

                if (imgFile.exists()) {
                    _img = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    myImage.setImageBitmap(_img);
                }
            }

            if (item.has("Text") && !item.isNull("Text")) {
                CustomTextView textView = (CustomTextView)view.findViewById(R.id.newsText);
                textView.setText(Core.getTranslation(view.getContext() , item.getString("Text")));
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the bitmap's pixel memory, only when a file was actually decoded.
        if (_img != null) {
            _img.recycle();
        }
    }
}
