/*
 * Pages a ViewPager through a list of MediaModel pictures, one ImageViewFromUrl per page, created
 * in instantiateItem and torn down in destroyItem. Each view gets the requested width and height
 * and its media, together with the museum id read once from the config's CurrentMuseum key.
 * Tapping a page starts ImageViewerActivity with the media serialized as JSON.
 */
package lt.lannenex.enfoguidebase.enfoguide.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import lt.lannenex.enfoguidebase.enfoguide.Core;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.ImageViewFromUrl;
import lt.lannenex.enfoguidebase.enfoguide.DataManager;
import lt.lannenex.enfoguidebase.enfoguide.ImageViewerActivity;
import lt.lannenex.enfoguidebase.enfoguide.api.EnfoGuideApi;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

import org.json.JSONObject;

public class GalleryImageAdapter extends PagerAdapter {
    private ArrayList<MediaModel> pictures;
    private Context context;
    private int MuseumId;
    private int mHeight, mWidth;
    private EnfoGuideApi Api = Core.getApi();
    private String TAG = "GALLERY";

    public GalleryImageAdapter(Context context, ArrayList<MediaModel> pictures, int width, int height) {
        this.pictures = pictures;
        mWidth = width;
        mHeight = height;
        this.context = context;
        try {
            JSONObject jConfig = DataManager.getConfig(context);
            // If the config cannot be read, MuseumId keeps the int default 0.
            this.MuseumId = jConfig.getInt("CurrentMuseum");

        } catch (Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        try {
            ImageViewFromUrl imageView = ((ImageViewFromUrl) view);
            // The page is destroyed, then removed from the pager; if either step throws, the
            // exception is printed.
            imageView.destroy();
            ((ViewPager) collection).removeView((View) view);
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return pictures != null ? pictures.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        ImageViewFromUrl imageView;

        try {
            imageView = new ImageViewFromUrl(this.context);
            imageView.setRequiredSize(mWidth, mHeight);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // The media is captured as final so the click listener below opens the picture this
            // page was built for.
            final MediaModel mediaModel = pictures.get(position);
            imageView.setMedia(mediaModel, MuseumId);
            ((ViewPager) viewGroup).addView(imageView, 0);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        Intent intent = new Intent(context, ImageViewerActivity.class);
                        // The viewer receives the media as a JSON string under the MediaModel
                        // extra.
                        intent.putExtra("MediaModel", mediaModel.GetJSON().toString());
                        context.startActivity(intent);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });
        } catch (Exception ex) {
            // On failure null is returned as the page key, which isViewFromObject matches with no
            // real view.
            imageView = null;
        }

        return imageView;
    }
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so an identity check pairs
        // them.
        return view == object;
    }

}
