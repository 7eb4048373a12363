/*
 * Shows one exhibition's details from the JSON string in the "data" argument: its translated
 * title, its translated HTML info text and a swipeable image gallery with one dot per page. The
 * "Photo" entry, when present, is placed ahead of the "Gallery" items. The pager adapter is built
 * after the first layout, once the pager has a size. A pinch on the text scales it between 1 and 5
 * times a 14 sp base, with the factor read from and saved to DataManager. The bottom toolbar
 * reports to the listener and switches to tour mode when "isTour" is set.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Adapters.GalleryImageAdapter;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.BottomToolbar;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomTextView;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.ScrollViewExtended;
import lt.lannenex.enfoguidebase.enfoguide.Interfaces.OnExhibitionSelectedListener;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

import org.json.JSONObject;

/**
 * EXHIBITION INFORMATION FRAGMENT
 */
public class ExhibitionInfoFragment extends Fragment
{

    /**
     * Either injected through setListener before attach, or taken from the host in onAttach.
     */
    private OnExhibitionSelectedListener _onExhibitionSelectedListener;
    private ScrollViewExtended mScrollView;

    public void setListener(OnExhibitionSelectedListener listener)
    {
        this._onExhibitionSelectedListener = listener;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // An injected listener takes precedence; the host is cast only when none is set, and a
            // failed cast just prints the trace.
            if(_onExhibitionSelectedListener == null)
            {
                _onExhibitionSelectedListener = (OnExhibitionSelectedListener) context;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Text zoom, loaded from DataManager in onCreateView and kept between 1 and 5 by onScale.
     */
    private float mScaleFactor ;
    ScaleGestureDetector mScaleDetector;
    private int mSmallTextSize = 14;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment


        mScaleFactor = DataManager.getScaleFactor(getContext());
        final View view = inflater.inflate(R.layout.fragment_exhibition_info, container, false);
        mScrollView = (ScrollViewExtended) view.findViewById(R.id.SCROLLER_ID);
        mScaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.OnScaleGestureListener()
                {

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Example: a stored 1.2 times a gesture step of 1.5 gives 1.8, so the text
                        // becomes 14 × 1.8 = 25.2 sp; the upper bound of 5 gives 70 sp.
                        mScaleFactor *= mScaleDetector.getScaleFactor();

                        // Don't let the object get too small or too large.
                        mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 5.0f));
                        setTextSize(view);
                        return true;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector)
                    {
                        // Scrolling is off for the whole pinch, so two fingers don't also move the
                        // scroll view.
                        mScrollView.setScrollingEnabled(false);
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector)
                    {
                        // Saved only when the pinch ends, not at every step.
                        DataManager.setScaleFactor(getContext(), mScaleFactor);
                        mScrollView.setScrollingEnabled(true);
                    }
                });

        CustomTextView tv = (CustomTextView) view.findViewById(R.id.exhibitionInfoText);

        String data = this.getArguments().getString("data");
        final ViewPager galleryPager = (ViewPager) view.findViewById(R.id.galleryPager);
        ArrayList<MediaModel> tempGallery = null;
        try
        {
            DataManager.getConfig(inflater.getContext()).getInt("CurrentMuseum");
            JSONObject infoObject = new JSONObject(data);

            // Exhibition Title
            if(infoObject.has("Title") && !infoObject.isNull("Title"))
            {
                // Reached only when "Title" exists and isn't JSON null, so the title view is
                // otherwise left unchanged.
                String title = Core.getTranslation(view.getContext(), infoObject.getString("Title"));

                CustomTextView titleView = (CustomTextView)view.findViewById(R.id.exhibitionTitle);
                if(titleView != null)
                {
                    titleView.setText(title);
                }

            }

            if(infoObject.has("Gallery") && !infoObject.isNull("Gallery"))
            {
                tempGallery = MediaModel.GetFromJSONArray(infoObject.getJSONArray("Gallery"));
            }

            // If "Info" is absent, getString throws, and the catch skips the photo, pager, toolbar
            // and text-size setup below.
            tv.setText(Html.fromHtml(Core.getTranslation(view.getContext(), infoObject.getString("Info"))));
            tv.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Every touch on the text goes to the scale detector, and returning true
                    // consumes it.
                    mScaleDetector.onTouchEvent(event);
                    return true;
                }
            });
            if(infoObject.has("Photo") && !infoObject.isNull("Photo"))
            {
                if(tempGallery == null)
                    tempGallery = new ArrayList<>();
                // Index 0 makes the main photo the first page.
                tempGallery.add(0, new MediaModel(infoObject.getJSONObject("Photo")));
            }
            final ArrayList<MediaModel> gallery = tempGallery;
            ViewTreeObserver vto = galleryPager.getViewTreeObserver();
            if (vto.isAlive())
            {
                // Removes itself on the first layout pass; the adapter needs the pager's measured
                // width and height.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        galleryPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        GalleryImageAdapter mAdapter = new GalleryImageAdapter(view.getContext(), gallery, galleryPager.getWidth(), galleryPager.getHeight());
                        galleryPager.setAdapter(mAdapter);

                        // One bullet per page, all in the primary colour, with the first page's
                        // dot accented; the length check covers an empty gallery.
                        final int dotsCount = mAdapter.getCount();
                        final CustomTextView[] dots = new CustomTextView[dotsCount];
                        ViewGroup dotLayout = (ViewGroup) view.findViewById(R.id.viewPagerCountDots);

                        for(int i = 0; i < dotsCount; i++)
                        {
                            dots[i] = new CustomTextView(getContext());
                            dots[i].setText(Html.fromHtml("&#8226;"));
                            dots[i].setTextSize(30);
                            dotLayout.addView(dots[i]);

                            dots[i].setTextColor(getResources().getColor(R.color.colorPrimary));
                        }
                        if (dots.length > 0)
                        dots[0].setTextColor(getResources().getColor(R.color.colorAccent));

                        galleryPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
                        {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                            {
                            }

                            @Override
                            public void onPageSelected(int position)
                            {
                                // Resets every dot and then accents the selected page's dot, so
                                // only one dot is highlighted.
                                for (int i = 0; i < dotsCount; i++)
                                {
                                    dots[i].setTextColor(getResources().getColor(R.color.colorPrimary));
                                }

                                dots[position].setTextColor(getResources().getColor(R.color.colorAccent));
                            }

                            @Override
                            public void onPageScrollStateChanged(int state)
                            {
                            }
                        });
                    }
                });
            }

            BottomToolbar bottomToolbar = (BottomToolbar) view.findViewById(R.id.infoBottomToolbar);
            bottomToolbar.setOnExhibitionSelectedListener(_onExhibitionSelectedListener);
            if(this.getArguments().getBoolean("isTour", false)){
                bottomToolbar.setForTour();
            }
            // Applies the stored zoom once at creation; later changes come from onScale.
            setTextSize(view);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return view;
    }

    /**
     * The size is set in sp as mSmallTextSize × mScaleFactor.
     */
    private void setTextSize(View view)
    {
        CustomTextView tv = (CustomTextView) view.findViewById(R.id.exhibitionInfoText);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP , mSmallTextSize * mScaleFactor);
    }

}
