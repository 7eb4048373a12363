/*
 * Backs an AnimatedListView of exhibitions read from a JSON array, where a row can expand in place
 * to show a description, an audio seek bar and a larger title. Row order is kept apart from data
 * order through _positions: row i shows the object at _values[_positions[i]], so reordering rows
 * only rewrites that array. At most one row is expanded, tracked by _currentOpen as a row index or
 * -1. Opening a row first collapses the open one through closeOpened, then animates the new one
 * open, binds the shared audio controller in Core to it and reports the new state to the
 * OnExhibitionSelectedListener. Photos are decoded with a power-of-two sample size fitted to the
 * screen width.
 */
package lt.lannenex.enfoguidebase.enfoguide.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Animations.CollapseAnimation;
import lt.lannenex.enfoguidebase.enfoguide.Animations.ExpandAnimation;
import lt.lannenex.enfoguidebase.enfoguide.Core;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.AnimatedListView;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.BottomToolbar;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomTextView;
import lt.lannenex.enfoguidebase.enfoguide.DataManager;
import lt.lannenex.enfoguidebase.enfoguide.Interfaces.OnExhibitionSelectedListener;
import lt.lannenex.enfoguidebase.enfoguide.Models.ExhibitionFragmentState;
import lt.lannenex.enfoguidebase.enfoguide.Models.ExhibitionPosition;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExhibitionsAdapter extends BaseAdapter {

    private Context _context;
    private ArrayList<ExhibitionPosition> _exhibitionPositions;
    /**
     * Exhibition objects in data order; rows read their Id, Audio, Video, Photo, Icon, Title and
     * ShortDescription keys.
     */
    private JSONArray _values;
    /**
     * Row index, not data index, of the expanded row, or -1 when none is open. It is set by the
     * constructor and at the end of an expand animation, and reset to -1 when a collapse ends.
     */
    private int _currentOpen;
    /**
     * Row count, fixed to the JSON array's length at construction; setPositions and moveToPosition
     * do not change it.
     */
    private int _dataSize;
    private int _screenW;
    private int _museumId;
    /**
     * Maps a row index to an index into _values.
     */
    private int[] _positions;
    private AnimatedListView _listView;
    /**
     * True while an open sequence runs, so a second open request made during the collapse or
     * expand animations is dropped.
     */
    private boolean _isOpening;


    /**
     * An openedExhibitionId greater than zero pre-expands the row showing that Id; otherwise, or
     * when no row matches, nothing starts open.
     */
    public ExhibitionsAdapter(Context context, ArrayList<ExhibitionPosition> exhibitionPositions, JSONArray values, int museumId, AnimatedListView listView, int openedExhibitionId) {

        _context = context;
        _exhibitionPositions = exhibitionPositions;
        _values = values;
        _currentOpen = -1;
        _dataSize = values.length();

        // With no position list, rows show the data in its own order: _positions becomes the
        // identity mapping 0..n-1.
        if (exhibitionPositions != null)
            setPositions(exhibitionPositions);
        else {
            _positions = new int[_dataSize];
            try {
                for (int i = 0; i < _dataSize; i++)
                    _positions[i] = i;
            } catch (Exception ex) { ex.printStackTrace(); }
        }

        _museumId = museumId;
        _listView = listView;

        // The display width becomes the minimum row width and the target width for photo decoding.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        _screenW = size.x;

        // The search walks rows rather than data, so _currentOpen gets the row index of the
        // matching object. Any exception, such as a missing Id key, is printed and leaves it at
        // -1.
        if (openedExhibitionId > 0) {
            try {
                JSONArray data = values;
                int length = data.length();
                for (int i = 0; i < length; i++) {
                    int pos = _positions[i];
                    JSONObject jObj = data.getJSONObject(pos);
                    if (jObj.getInt("Id") == openedExhibitionId) {
                        _currentOpen = i;
                        break;
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }
    public ArrayList<ExhibitionPosition> getPositions() { return _exhibitionPositions; }

    public int getCurrentOpenedPosition() { return  _currentOpen; }

    /**
     * Returns a power of two for inSampleSize from the bounds already read into options; it stays
     * 1 unless the image is taller or wider than requested. For a 4000 wide, 3000 high image with
     * reqWidth 1000 and reqHeight 110: halfWidth is 2000 and halfHeight 3000. Pass one halves the
     * height to 1500; neither 1500 nor 2000 is within range, so the size becomes 2. Pass two
     * halves it to 750, and 2000/2 = 1000 <= 1000 stops the loop, returning 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        int halfHeight;
        int halfWidth;


        if (height > reqHeight || width > reqWidth) {

            // The height starts unhalved because the loop halves it before its first test, while
            // the width is halved once here.
            halfHeight = height;
            halfWidth = width / 2;

            // Doubles inSampleSize while the height (halved again on every pass) and the
            // half width, both divided by inSampleSize, stay larger than the requested size.
            while (true) {
                halfHeight /= 2;
                if ((halfHeight / inSampleSize) <= reqHeight || (halfWidth / inSampleSize) <= reqWidth)
                    break;
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
    /**
     * Decodes twice. The first pass, with inJustDecodeBounds set, only fills outWidth and
     * outHeight without allocating pixels, which calculateInSampleSize needs before the real,
     * subsampled decode. The result is null if BitmapFactory cannot decode the file.
     */
    public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Must be cleared, or the second decode would again return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Collapses the expanded row over 500 ms and runs runnable once the collapse ends; with
     * nothing open, runnable runs at once on the caller's thread. listener is used only on the
     * collapse path, and the toolbar is closed only when mapShown is true.
     */
    public void closeOpened(final BottomToolbar toolbar, final Runnable runnable, boolean mapShown, final OnExhibitionSelectedListener listener) {

        if (_currentOpen == -1) {
            if (runnable != null)
                runnable.run();
        } else {

            View rowView = _listView.getViewByPosition(_currentOpen);

            final Runnable collapseEnd = new Runnable() {
                @Override
                public void run() {
                    // The index is cleared and the state saved before runnable runs, so the saved
                    // state has OpenExhibitionId 0 and a follow-up open sees no open row.
                    _currentOpen = -1;
                    listener.saveExhibitionState(getState());

                    if (runnable != null)
                        runnable.run();
                }
            };

            View ext = rowView.findViewById(R.id.exhibitionExtended);
            CollapseAnimation collapseAnimation = new CollapseAnimation(ext, 500, collapseEnd);
            ext.startAnimation(collapseAnimation);

            if (mapShown)
                toolbar.close();

        }

    }
    @Override
    public int getCount() { return _dataSize; }
    /**
     * Returns the object shown in the expanded row, resolved through _positions, or null when no
     * row is open or the lookup fails.
     */
    public JSONObject getCurrent() {

        try {
            if (_currentOpen != -1) {

                JSONArray items = getData();
                int targetIndex = _positions[_currentOpen];
                return (JSONObject) items.get(targetIndex);
            }
        } catch (Exception ex) { ex.printStackTrace(); }

        return null;
    }

    public JSONArray getData() { return _values; }
    /**
     * Indexes _values directly, without _positions, so the argument is a data index;
     * openExhibitionByPosition passes it an already mapped index. Returns null when the lookup
     * fails.
     */
    @Override
    public Object getItem(int position) {
        JSONObject item = null;
        try {
            item = _values.getJSONObject(position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return item;
    }
    /**
     * Also reads _values by data index, and returns 0 when the object or its Id cannot be read.
     */
    @Override
    public long getItemId(int position) {
        long id = 0;
        try {
            JSONObject obj = _values.getJSONObject(position);
                id = obj.getLong("Id");
        } catch (Exception ex){ ex.printStackTrace(); }
        return  id;
    }
    /**
     * OpenExhibitionId is the Id of the expanded row's object, or 0 when none is open; exceptions
     * are swallowed and the state is returned anyway.
     */
    public ExhibitionFragmentState getState() {

        ExhibitionFragmentState state = new ExhibitionFragmentState();

        try {
            if (_currentOpen < 0) {
                state.OpenExhibitionId = 0;
            } else {
                JSONObject item = _values.getJSONObject(_positions[_currentOpen]);
                    state.OpenExhibitionId = item.getInt("Id");
            }
        } catch (Exception ex){ }

        return state;
    }
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

            View rowView = view;

        // Positions at or past _dataSize get the passed view back untouched.
        if (_dataSize >= position +1) {
            try {

                if (rowView == null) {
                    LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.listitem_exhibition, parent, false);
                }

                int index = position;
                // Only the data lookup is mapped; index stays the row position, which is what
                // _currentOpen is compared with.
                int dataPosition = _positions[position];
                final JSONObject ex = _values.getJSONObject(dataPosition);

                final MediaModel audio = Core.getMultiMedia(rowView.getContext(), ex.getString("Audio"));
                final MediaModel video = Core.getMultiMedia(rowView.getContext(), ex.getString("Video"));

                View extended = rowView.findViewById(R.id.exhibitionExtended);
                // Rows are recycled, so visibility is set on every bind and not only when
                // expanding; the open row also has its bottom margin reset to 0.
                if (index != _currentOpen) {
                    extended.setVisibility(View.GONE);
                } else {
                    extended.setVisibility(View.VISIBLE);

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) extended.getLayoutParams();
                    params.bottomMargin = 0;
                }

                SeekBar seekBar = (SeekBar) extended.findViewById(R.id.listItemExhibitionSeek);
                // Only the open row's seek bar is handed to the shared audio controller; every
                // row's maximum comes from the audio duration cast to int.
                if (index == _currentOpen)
                    Core.getAudioController().setSeekBar(seekBar);
                seekBar.setVisibility(audio.HasMedia() ? View.VISIBLE : View.GONE);
                seekBar.setMax((int) audio.Duration);


                View itemBase = rowView.findViewById(R.id.exhibitionListItem);
                itemBase.setMinimumWidth(_screenW);


                // The photo is decoded only when its file exists at the path Core.getFilePath
                // builds from the museum id and file name, sampled for the screen width and a 110
                // pixel height.
                if (ex.has("Photo") && !ex.isNull("Photo")) {
                    MediaModel ph = new MediaModel(ex.getJSONObject("Photo"));
                    File file = new File(Core.getFilePath(rowView.getContext(), _museumId, ph.GetFileName()));

                    if (file != null && file.exists()) {
                        ImageView imagePhoto = (ImageView) rowView.findViewById(R.id.exhibitionBackground);
                        Bitmap bitmap = decodeSampledBitmapFromFile(file, _screenW, 110);

                        imagePhoto.setImageBitmap(bitmap);
                    }
                }

                // The title is translated through Core.getTranslation and written to both the
                // collapsed and the expanded title views.
                if (ex.has("Title") && !ex.isNull("Title")) {
                    String title = Core.getTranslation(rowView.getContext(), ex.getString("Title"));
                    ((CustomTextView)rowView.findViewById(R.id.listItemExhibitionTitle)).setText(title);
                    ((CustomTextView)rowView.findViewById(R.id.expandedTitle)).setText(title);
                }

                if (ex.has("Icon") && !ex.isNull("Icon")) {
                    MediaModel ph = new MediaModel(ex.getJSONObject("Icon"));
                    File file = new File(Core.getFilePath(_context, _museumId, ph.GetFileName()));
                    if (file != null && file.exists()) {

                        // The icon is decoded at full size, unlike the photo.
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        ((ImageView) rowView.findViewById(R.id.listItemExhibitionIcon)).setImageBitmap(bitmap);

                    }
                }

                ImageView videoIndicator = (ImageView) rowView.findViewById(R.id.listItemExhibitionVideoIndicator);
                ImageView audioIndicator = (ImageView) rowView.findViewById(R.id.listItemExhibitionAudioIndicator);

                // INVISIBLE rather than GONE keeps each indicator's space, so the row layout does
                // not shift between rows with and without media.
                videoIndicator.setVisibility(video != null && video.HasMedia() ? View.VISIBLE : View.INVISIBLE);
                audioIndicator.setVisibility(audio != null && audio.HasMedia() ? View.VISIBLE : View.INVISIBLE);

                if (ex.has("ShortDescription") && !ex.isNull("ShortDescription")) {
                    ((CustomTextView)rowView.findViewById(R.id.expandedShortDescription)).setText(Core.getTranslation(rowView.getContext(), ex.getString("ShortDescription")));
                }

            } catch (Exception ex){ ex.printStackTrace(); }
        }

        // An exception while binding is printed, and the partly filled row is still returned.
        return rowView;

    }

    /**
     * Opens the first row whose mapped object has the given Id; with no match nothing opens. Rows
     * are scanned up to the data length through _positions, and any exception is printed.
     */
    public void openExhibitionById(final BottomToolbar toolbar, int exhibitionId, final OnExhibitionSelectedListener listener) {

        try {
            JSONArray array = getData();
            int count = array.length();

            for (int i = 0; i < count; i++) {

                JSONObject jObject = array.getJSONObject(_positions[i]);
                int id = jObject.getInt("Id");

                if (id == exhibitionId) {

                    openExhibitionByPosition(toolbar, i, listener);
                    break;
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }

    }
    /**
     * Works in stages: it collapses any open row and locks scrolling. On the list's message queue
     * it then expands the target row and binds the audio and exhibition model. When the 500 ms
     * expansion ends, it scrolls the row to the top, unlocks scrolling, records the row as open
     * and saves the state. position is a row index.
     */
    public void openExhibitionByPosition(final BottomToolbar toolbar, final int position, final OnExhibitionSelectedListener listener) {

        // _isOpening rejects re-entry until the end callback of the expand animation clears it.
        if (_isOpening)
            return;

        _isOpening = true;

        // mapShown is passed as false, so this close step never closes the toolbar.
        closeOpened(toolbar, new Runnable() {
            @Override
            public void run() {
                _listView.lockScroll();

                _listView.post(new Runnable() {
                    @Override
                    public void run() {

                        View rowView = _listView.getViewByPosition(position);
                        View ext = rowView.findViewById(R.id.exhibitionExtended);
                        SeekBar seekBar = (SeekBar) ext.findViewById(R.id.listItemExhibitionSeek);

                        try {

                            JSONObject currentExhibition = (JSONObject) getItem(_positions[position]);
                            MediaModel audio = Core.getMultiMedia(rowView.getContext(), currentExhibition.getString("Audio"));
                            // The audio controller gets the museum id from the config's
                            // CurrentMuseum key, not _museumId. Failures here are printed and the
                            // expansion still starts.
                            JSONObject config = DataManager.getConfig(rowView.getContext());
                            int museumId = config.getInt("CurrentMuseum");
                            Core.setAudioController(rowView.getContext(), museumId, audio, seekBar);
                            Core.setExhibitionModel(currentExhibition);

                        } catch (Exception ex) { ex.printStackTrace(); }
                        ExpandAnimation expandAnimation = new ExpandAnimation(ext, 500, new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    _listView.smoothScrollToPositionFromTop(position, 0, 500);

                                    _listView.unlockScroll();
                                    _currentOpen = position;
                                    _isOpening = false;
                                    listener.saveExhibitionState(getState());

                                } catch (Exception ex) {
                                    // Even when scrolling or saving the state fails, scrolling is
                                    // unlocked and _isOpening cleared, so later opens are not
                                    // blocked.
                                    ex.printStackTrace();
                                    _listView.unlockScroll();
                                    _currentOpen = position;
                                    _isOpening = false;
                                }

                            }
                        });

                        ext.startAnimation(expandAnimation);

                        toolbar.bringToFront();

                        // The earlier close step has left _currentOpen at -1 and it is assigned
                        // only when the expansion ends, so the toolbar is opened here.
                        if (_currentOpen == -1) {
                            toolbar.open();
                        }
                    }
                });

            }
        }, false, listener);

    }
    /**
     * Replaces the row order; each ExhibitionPosition's getExhibitionId value is used as an index
     * into _values. It neither calls notifyDataSetChanged nor changes _dataSize.
     */
    public void setPositions(ArrayList<ExhibitionPosition> positions) {

        _exhibitionPositions = positions;
        _positions = new int[positions.size()];

        for (int i = 0; i < positions.size(); i++)
            _positions[i] = positions.get(i).getExhibitionId();
    }
    public void moveToPosition(int oldTopIndex, int targetIndex, int count) {

        ArrayList<ExhibitionPosition> mMovers = new ArrayList<>();

        // oldTopIndex is removed count times because each removal shifts the next mover into that
        // index.
        for (int i = 0; i < count; i++) {
            ExhibitionPosition model = _exhibitionPositions.get(oldTopIndex);
            mMovers.add(model);
            _exhibitionPositions.remove(oldTopIndex);
        }

        // Inserting in reverse at one index keeps the movers in their order, and targetIndex
        // counts in the list after removal. E.g. [A,B,C,D,E], oldTopIndex 1, count 2, targetIndex
        // 2: removal gives [A,D,E], then C and then B go in at 2, giving [A,D,B,C,E].
        for (int i = count - 1; i >= 0; i--) {
            ExhibitionPosition mover = mMovers.get(i);
            _exhibitionPositions.add(targetIndex, mover);
        }

        // _positions is rebuilt from the new order before the list is told to redraw, so rebound
        // rows read the new mapping.
        _positions = new int[_exhibitionPositions.size()];
        for (int i = 0; i < _exhibitionPositions.size(); i++)
            _positions[i] = _exhibitionPositions.get(i).getExhibitionId();

        notifyDataSetChanged();
    }
    /**
     * Returns the row index showing the given Id, or -1 if none matches or a lookup fails.
     */
    public int getPositionById(int exhibitionId) {
        int targetPosition = -1;
        int count = _dataSize;

        try {
            for (int i = 0; i < count; i++) {
                int index = _positions[i];
                JSONObject obj = _values.getJSONObject(index);
                if (obj.getInt("Id") == exhibitionId) {
                    targetPosition = i;
                    break;
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }

        return targetPosition;
    }
}
