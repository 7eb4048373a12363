/*
 * Robolectric tests drive the exhibitions page of ContainerActivity through the helpers start,
 * idle and exhibition shared with ContainerActivityTest. They cover search filtering, opening and
 * closing a row with its audio and the bottom toolbar, beacon sightings that reorder the list, the
 * play button across preparing, failing and playing, the info page with pinch text scaling, the
 * gallery image viewer, and video launch. Each test first calls open, which fills the activity and
 * list fields that title and rowOf then read. pinch and touch build two-finger gestures as
 * MotionEvents for both the info text and the zoomable image.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Adapters.ExhibitionsAdapter;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.AnimatedListView;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.BottomToolbar;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

import static lt.lannenex.enfoguidebase.enfoguide.ContainerActivityTest.exhibition;
import static lt.lannenex.enfoguidebase.enfoguide.ContainerActivityTest.idle;
import static lt.lannenex.enfoguidebase.enfoguide.ContainerActivityTest.start;
import static lt.lannenex.enfoguidebase.enfoguide.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Exhibitions in ContainerActivity on museum 1232 as downloaded from the API replacement: list,
 * beacons, audio, info, image viewer and video.
 */
@RunWith(RobolectricTestRunner.class)
public class ExhibitionTest {
    /**
     * Set by open; title and rowOf read them, so they work only after open has run in the same
     * test.
     */
    private ContainerActivity activity;
    private AnimatedListView list;

    @After
    public void tearDown() {
        // Cleanup is delegated to ContainerActivityTest's own tearDown, so the activity these
        // tests start is released the same way as there.
        new ContainerActivityTest().tearDown();
    }

    /**
     * Starts on the exhibitions page; with a row, taps it open.
     */
    private void open(int row) throws Exception {
        activity = start(true);
        list = (AnimatedListView) activity.findViewById(R.id.listExhibitionsSearch);
        // A negative row, as in open(-1), leaves the list untouched so a test can check it before
        // any exhibition is open.
        if (row >= 0) {
            shadowOf(list).performItemClick(row);
            // Gives the tapped row a second of idle time to expand before the caller inspects it.
            idle(1000);
        }
    }

    /**
     * getChildAt counts from the first visible child, so row is a display position, not an adapter
     * position, and is only correct while the list is scrolled to the top.
     */
    private String title(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.listItemExhibitionTitle)).getText().toString();
    }

    /**
     * Maps an exhibition index to the row that currently displays it, since sorting or filtering
     * can make display order differ from data order; tests pass the same numbering they pass to
     * exhibition(i).
     */
    private int rowOf(int exhibitionIndex) {
        ExhibitionsAdapter adapter = (ExhibitionsAdapter) list.getAdapter();
        // The loop has no end condition, so it stops only by returning or by get failing past the
        // last position.
        for (int row = 0; ; row++)
            if (adapter.getPositions().get(row).getExhibitionId() == exhibitionIndex)
                return row;
    }

    @Test
    public void searchFiltersByTitleAndATapOpensTheRowWithItsAudio() throws Exception {
        open(-1);
        // Unfiltered, all three exhibitions are listed.
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(activity).clickMenuItem(R.id.menu_item_search);
        ((EditText) activity.findViewById(R.id.txtSearch)).setText("LOOM");
        idle(0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Weaving Loom", title(0));
        // Closing search drops the filter and restores the full count of three.
        shadowOf(activity).clickMenuItem(R.id.menu_item_close);
        idle(0);
        assertEquals(3, list.getAdapter().getCount());

        View toolbar = activity.findViewById(R.id.bottomToolbar);
        // The row is looked up through the adapter because the displayed order need not match
        // exhibition(0)'s place in the data.
        int row = rowOf(0);
        shadowOf(list).performItemClick(row);
        idle(1000);
        assertEquals(View.VISIBLE, list.getChildAt(row).findViewById(R.id.exhibitionExtended).getVisibility());
        assertEquals(exhibition(0).getInt("Id"), ContainerActivity.ExhibitionState.OpenExhibitionId);
        assertEquals(Core.getMultiMedia(activity, exhibition(0).getString("Audio")).Id, Core.getAudioController().getMediaModel().Id);
        // A top margin equal to minus the toolbar height slides it fully out of view; the next
        // line rules out a height of 0, which would make this check pass trivially.
        assertEquals(-toolbar.getHeight(), ((LinearLayout.LayoutParams) toolbar.getLayoutParams()).topMargin);
        assertTrue(toolbar.getHeight() > 0);

        // Closing resets OpenExhibitionId to 0, collapses the row and puts the toolbar margin back
        // to 0.
        activity.findViewById(R.id.listItemExhibitionClose).performClick();
        idle(1000);
        assertEquals(0, ContainerActivity.ExhibitionState.OpenExhibitionId);
        assertEquals(View.GONE, list.getChildAt(row).findViewById(R.id.exhibitionExtended).getVisibility());
        assertEquals(0, ((LinearLayout.LayoutParams) toolbar.getLayoutParams()).topMargin);
    }

    @Test
    public void beaconSightingsReorderTheListAfterRefresh() throws Exception {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth must be enabled before the activity starts so that it registers an LE scan
        // callback, which the test fetches below.
        shadowOf(bluetooth).setEnabled(true);
        open(-1);
        assertEquals("Old Town Model", title(0));
        ScanCallback scan = shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // A beacon advertises its serial as its local name.
        byte[] name = "B-103".getBytes();
        // One advertising structure: a length byte counting the type byte plus the data, the type
        // byte, then the data. For the 5 bytes of "B-103" the record is 7 bytes long and record[0]
        // is 6.
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        // AD type 0x09 is the Complete Local Name field of Bluetooth advertising data.
        record[1] = 0x09;
        System.arraycopy(name, 0, record, 2, name.length);
        // The sighting is reported with an RSSI of -60 and a timestamp of 0.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(bluetooth.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -60, 0));

        final View refresh = activity.findViewById(R.id.refreshButtonWrapper);
        // A sighting does not reorder the list at once; it shows the refresh button, and the next
        // line confirms the order is unchanged until that button is pressed.
        waitFor(() -> refresh.getVisibility() == View.VISIBLE);
        assertEquals("Old Town Model", title(0));
        activity.findViewById(R.id.refreshButton).performClick();
        idle(5000);
        // After refresh the exhibition with index 2 is displayed first and the refresh button
        // hides again.
        assertEquals(2, ((ExhibitionsAdapter) list.getAdapter()).getPositions().get(0).getExhibitionId());
        assertEquals("Stone Age Tools", title(0));
        assertEquals(View.GONE, refresh.getVisibility());

        // Opened by its id, the exhibition opens in its display row.
        ExhibitionsAdapter adapter = (ExhibitionsAdapter) list.getAdapter();
        // Opening by the JSON Id expands display row 0, where that exhibition now sits, and loads
        // its audio.
        adapter.openExhibitionById((BottomToolbar) activity.findViewById(R.id.bottomToolbar), exhibition(2).getInt("Id"), activity);
        idle(1000);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.exhibitionExtended).getVisibility());
        assertEquals(exhibition(2).getInt("Id"), adapter.getCurrent().getInt("Id"));
        assertEquals(Core.getMultiMedia(activity, exhibition(2).getString("Audio")).Id, Core.getAudioController().getMediaModel().Id);
        // Pausing the activity unregisters every scan callback; resuming afterwards hands the
        // activity back resumed for tearDown.
        ContainerActivityTest.controller.pause();
        assertTrue(shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ContainerActivityTest.controller.resume();
    }

    @Test
    public void playPreparesTheStoredAudioAndTheButtonFollows() throws Exception {
        final ArrayList<DataSource> played = new ArrayList<>();
        // The provider records every data source the player prepares and reports a 60000 ms
        // duration with a 500 ms preparation delay, so idle(100) still falls inside preparation
        // and idle(1000) gets past it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 500);
        });
        open(0);
        // Closed and opened again before any play: play still prepares it.
        activity.findViewById(R.id.listItemExhibitionClose).performClick();
        idle(1000);
        shadowOf(list).performItemClick(0);
        idle(1000);
        MediaModel audio = Core.getAudioController().getMediaModel();
        Button play = (Button) activity.findViewById(R.id.listItemPlayPauseIcon);
        assertEquals(activity.getString(R.string.play), play.getText().toString());

        play.performClick();
        idle(100);
        // The first prepared source is the stored file in museum 1232's folder, not a URL.
        assertEquals(DataSource.toDataSource(Core.getFilePath(activity, 1232, audio.GetFileName())), played.get(0));
        // While preparing, the button reads loading and is disabled so it cannot be tapped twice.
        assertEquals(activity.getString(R.string.loading), play.getText().toString());
        assertTrue(!play.isEnabled());
        // Preparing fails: the button comes back, and the next tap prepares again.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(Core.getAudioController(), "_mediaPlayer")).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(100);
        assertEquals(activity.getString(R.string.play), play.getText().toString());
        play.performClick();
        idle(100);
        // The retry is the second prepare recorded by the provider.
        assertEquals(2, played.size());
        assertTrue(!play.isEnabled());
        idle(1000);
        assertTrue(Core.getAudioController().isPlaying());
        assertEquals(activity.getString(R.string.pause), play.getText().toString());
        // Index 1 of getCompoundDrawables is the drawable above the text.
        assertEquals(R.drawable.iconpause, shadowOf(play.getCompoundDrawables()[1]).getCreatedFromResId());
        assertTrue(play.isEnabled());
        SeekBar seek = (SeekBar) list.getChildAt(0).findViewById(R.id.listItemExhibitionSeek);
        // The seek bar's maximum is the model's Duration in the same units, positive once
        // prepared.
        assertEquals((int) audio.Duration, seek.getMax());
        assertTrue(seek.getMax() > 0);

        // A tap while playing pauses and the label returns to play.
        play.performClick();
        idle(100);
        assertTrue(!Core.getAudioController().isPlaying());
        assertEquals(activity.getString(R.string.play), play.getText().toString());
    }

    @Test
    public void infoShowsTitleTextAndGalleryAndAPinchResizesTheText() throws Exception {
        open(0);
        activity.findViewById(R.id.bottomInfo).performClick();
        idle(1000);
        // page returns the fragment currently in the activity's main container.
        assertTrue(ContainerActivityTest.page(activity) instanceof ExhibitionInfoFragment);
        assertEquals("Old Town Model", ((TextView) activity.findViewById(R.id.exhibitionTitle)).getText().toString());
        TextView text = (TextView) activity.findViewById(R.id.exhibitionInfoText);
        assertEquals("The town as it was in the 19th century.", text.getText().toString().trim());
        // The exhibition has three gallery images, each with one indicator dot.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.galleryPager)).getAdapter().getCount());
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.viewPagerCountDots)).getChildCount());

        float size = text.getTextSize();
        // The fingers spread from 200 to 800 px apart, which must enlarge the text and raise the
        // stored scale factor above 1.
        pinch(text, 200, 800);
        assertTrue(text.getTextSize() > size);
        assertTrue(DataManager.getScaleFactor(activity) > 1);
        size = text.getTextSize();

        // Leaving the info page and opening it again must show the text at the scaled size, so the
        // scale outlives the fragment.
        activity.onBackPressed();
        idle(1000);
        activity.findViewById(R.id.bottomInfo).performClick();
        idle(1000);
        assertEquals(size, ((TextView) activity.findViewById(R.id.exhibitionInfoText)).getTextSize(), 0.01);
    }

    /**
     * Two fingers on a line moving apart from a span of `from` to `to` pixels.
     */
    private static void pinch(View view, int from, int to) {
        // Every event of the gesture shares this down time.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 1, from));
        // The second pointer's index 1 goes into the action's pointer-index bits.
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, from));
        // The span grows in quarter steps, so 200 to 800 moves at 200, 350, 500, 650 and 800. to
        // minus from must be at least 4, or the step is 0 and the loop never ends.
        for (int span = from; span <= to; span += (to - from) / 4)
            view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 2, span));
        // The second finger lifts first; the final ACTION_UP carries only pointer 0.
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to));
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 1, to));
    }

    private static MotionEvent touch(long down, int action, int count, int span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The pointers sit symmetrically about x 500, so their distance equals span: a span of
            // 800 places them at 100 and 900. With one pointer only the left position is used.
            coords[i].x = 500 + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 500;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Advances the clock between events so that each event time is later than the last.
        SystemClock.sleep(20);
        // The source is set to the touchscreen, with a precision of 1 on both axes and no flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void galleryImageOpensTheViewerWithTheStoredOrDownloadedImage() throws Exception {
        open(0);
        activity.findViewById(R.id.bottomInfo).performClick();
        idle(1000);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.galleryPager);
        Intent viewer = null;
        // Pager children need not be in page order, so each is clicked and its started intent
        // consumed until one carries the media model with Id 17.
        for (int i = 0; i < pager.getChildCount() && viewer == null; i++) {
            pager.getChildAt(i).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (new JSONObject(started.getStringExtra("MediaModel")).getInt("Id") == 17)
                viewer = started;
        }
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        File stored = new File(Core.getFilePath(activity, 1232, "17.jpg"));
        // Opening the viewer from the gallery has left 17.jpg stored for museum 1232.
        assertTrue(stored.exists());

        ImageViewerActivity image = Robolectric.buildActivity(ImageViewerActivity.class, viewer).setup().get();
        idle(0);
        ImageView zoomable = (ImageView) image.findViewById(R.id.zoomableImage);
        assertNotNull(zoomable.getDrawable());
        // Index 0 of a 3 by 3 Matrix's values is the x scale, so zooming must raise it.
        float[] fitted = new float[9], zoomed = new float[9];
        zoomable.getImageMatrix().getValues(fitted);
        pinch(zoomable, 100, 300);
        zoomable.getImageMatrix().getValues(zoomed);
        assertTrue(zoomed[0] > fitted[0]);
        assertEquals("Market square", ((TextView) image.findViewById(R.id.imageTitle)).getText().toString());

        // With the stored file gone, a second viewer must download the image, show it and store it
        // again.
        stored.delete();
        final ImageViewerActivity downloading = Robolectric.buildActivity(ImageViewerActivity.class, viewer).setup().get();
        waitFor(() -> ((ImageView) downloading.findViewById(R.id.zoomableImage)).getDrawable() != null);
        assertTrue(stored.exists());
    }

    @Test
    public void videoPlaysTheStoredFileOrTheUrl() throws Exception {
        open(0);
        // The video model is built from the exhibition's Video object, giving both its stored file
        // name and its URL.
        MediaModel video = new MediaModel(exhibition(0).getJSONObject("Video"));
        View button = activity.findViewById(R.id.bottomVideo);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        String stored = Core.getFilePath(activity, 1232, video.GetFileName());
        // While the file is stored, the video button passes its local path as mediaUrl.
        assertEquals(stored, intent.getStringExtra("mediaUrl"));
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        VideoView view = (VideoView) player.findViewById(R.id.videoView);
        assertEquals(stored, shadowOf(view).getVideoURIString());
        assertTrue(view.isPlaying());

        // Once the file is deleted, the same button passes the model's URL instead.
        new File(stored).delete();
        button.performClick();
        assertEquals(video.getUrl(), shadowOf(activity).getNextStartedActivity().getStringExtra("mediaUrl"));
    }
}
