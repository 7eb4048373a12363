/*
 * Drives ContainerActivity under Robolectric on stored museum data and checks its drawer, action
 * bar title, greeting, search, back handling and saved state. It also covers the news, gallery,
 * directions, change-museum and change-language pages. Each test calls start, which resets the
 * activity's static fields, prepares the museum, builds the activity and idles the main looper;
 * tearDown disposes of the shared controller after every test. Helpers find drawer rows by item id
 * rather than by position, because which rows appear depends on what the museum offers.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Adapters.ExhibitionsAdapter;
import lt.lannenex.enfoguidebase.enfoguide.Models.DrawerItem;
import lt.lannenex.enfoguidebase.enfoguide.Models.ExhibitionFragmentState;
import lt.lannenex.enfoguidebase.enfoguide.Models.TourState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The museum's pages in ContainerActivity on museum 1232 as downloaded from the API replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerActivityTest {
    /**
     * Static, so the helpers and tearDown share the one activity a test builds; start replaces it
     * and tearDown clears it.
     */
    static ActivityController<ContainerActivity> controller;

    /**
     * Downloads museum 1232 (fixed or not) and opens ContainerActivity as on a first start.
     */
    static ContainerActivity start(boolean fixed) throws Exception {
        return start(fixed, 1232);
    }

    static ContainerActivity start(boolean fixed, int museum) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Static fields outlive the activity and would carry one test's state into the next.
        // Reflection therefore resets the private _current to 0 and mFirstStart to true.
        for (String name : new String[]{"_current", "mFirstStart"}) {
            Field field = ContainerActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            // Both fields are static, so the target object is null. The values are boxed to
            // Boolean and Integer and must match the field types.
            field.set(null, name.equals("mFirstStart") ? true : 0);
        }
        // Fresh ExhibitionState and TourState objects drop any exhibition or tour left open by an
        // earlier test.
        ContainerActivity.ExhibitionState = new ExhibitionFragmentState();
        ContainerActivity.TourState = new TourState();
        Core.getAudioController().clear();
        Core.setLanguage("en", app);
        // The museum is made fixed before the download and before the activity is built. The fixed
        // drawer has no change-museum row, while the unfixed one in
        // drawerLeavesOutWhatTheMuseumLacks has one.
        if (fixed)
            DataManager.setFixedMuseum(app, 1232);
        TestSupport.downloadMuseum(app, museum);
        // setup takes the new activity through create, start, resume and visible in order.
        controller = Robolectric.buildActivity(ContainerActivity.class).setup();
        // Runs whatever the activity posted to the main looper while it started.
        idle(0);
        return controller.get();
    }

    static void idle(long millis) {
        // idleFor moves the paused main looper's clock on by the given time and runs the tasks
        // that fall due. The following idle then runs whatever those tasks posted for the current
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JSONObject exhibition(int index) throws Exception {
        return DataManager.getExhibitions(RuntimeEnvironment.getApplication()).getJSONObject(index);
    }

    @After
    public void tearDown() {
        // An activity that a test has already destroyed is not taken through pause, stop and
        // destroy again.
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
        controller = null;
    }

    static ArrayList<Integer> drawerIds(ContainerActivity activity) {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        ArrayList<Integer> ids = new ArrayList<>();
        // Ids are read from the adapter, not from the row views, so rows scrolled out of sight
        // count too. In the fixed museum, -1001 opens the news item at index 1 of the museum's
        // News.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            ids.add(((DrawerItem) drawer.getAdapter().getItem(i)).getId());
        return ids;
    }

    static void openPage(ContainerActivity activity, int id) {
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, drawerIds(activity).indexOf(id), 0);
        idle(0);
    }

    /**
     * Taps the action bar's home button, then lets the drawer settle.
     */
    static void tapHome(ContainerActivity activity) {
        // The app's R has no id for the platform's action bar, so its "action_bar" id is looked up
        // by name. The home button is the ImageButton among its children.
        ViewGroup bar = (ViewGroup) activity.getWindow().getDecorView().findViewById(
                activity.getResources().getIdentifier("action_bar", "id", "android"));
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageButton)
                bar.getChildAt(i).performClick();
        // The drawer slides by scrolling, so twenty 50 ms steps, each followed by computeScroll,
        // give it a second of time to come to rest open or shut.
        for (int i = 0; i < 20; i++) {
            idle(50);
            activity.findViewById(R.id.drawer).computeScroll();
        }
    }

    static Fragment page(ContainerActivity activity) {
        // The page on show is whichever fragment currently sits in frame_container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void drawerTitleGreetingSearchBackAndSavedState() throws Exception {
        ContainerActivity activity = start(true);
        // Fixed museum with a Map, tours and two news: no change museum.
        assertEquals("[" + R.id.menu_exhibitions + ", " + R.id.menu_map + ", " + R.id.menu_world_map + ", " + R.id.menu_tours + ", "
                + R.id.menu_directions + ", " + R.id.menu_change_language + ", -1000, -1001]", drawerIds(activity).toString());
        // The title is a TextView in the action bar's custom view, not the bar's built-in title.
        TextView title = (TextView) activity.getActionBar().getCustomView().findViewById(R.id.action_bar_title);
        assertEquals("Town History Museum", title.getText().toString());
        // The home button shows and toggles the drawer; on the exhibitions page its first row is in view.
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer);
        tapHome(activity);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // While the drawer is open the title is blank; closing the drawer brings the museum name
        // back.
        assertEquals("", title.getText().toString());
        ListView drawerList = (ListView) activity.findViewById(R.id.drawer_list);
        // A first visible position of 0 with its top at 0 shows the list is not scrolled when the
        // drawer opens from the exhibitions page.
        assertEquals(0, drawerList.getFirstVisiblePosition());
        assertEquals(0, drawerList.getChildAt(0).getTop());
        tapHome(activity);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals("Town History Museum", title.getText().toString());
        assertTrue(page(activity) instanceof ExhibitionFragment);
        // A second of looper time passes before the greeting dialog is read.
        idle(1000);
        AlertDialog greeting = ShadowAlertDialog.getLatestAlertDialog();
        // The expected text is translated first, because GreetingsMessage holds the message in
        // several languages.
        assertEquals(Core.getTranslation(activity, DataManager.getCurrentMuseum(activity).getString("GreetingsMessage")),
                shadowOf(greeting).getMessage().toString());

        EditText search = (EditText) activity.findViewById(R.id.txtSearch);
        // _menu is private, so reflection reads the inflated options menu to check which items are
        // visible.
        Field menuField = ContainerActivity.class.getDeclaredField("_menu");
        menuField.setAccessible(true);
        Menu menu = (Menu) menuField.get(activity);
        assertTrue(menu.findItem(R.id.menu_item_search).isVisible());
        assertFalse(menu.findItem(R.id.menu_item_close).isVisible());
        // Search and close swap places: opening search hides the search item and shows the close
        // item.
        shadowOf(activity).clickMenuItem(R.id.menu_item_search);
        assertEquals(View.VISIBLE, search.getVisibility());
        assertFalse(menu.findItem(R.id.menu_item_search).isVisible());
        assertTrue(menu.findItem(R.id.menu_item_close).isVisible());
        search.setText("zzz");
        // Close both empties the typed text and hides the field.
        shadowOf(activity).clickMenuItem(R.id.menu_item_close);
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, search.getVisibility());

        openPage(activity, -1001);
        assertTrue(page(activity) instanceof NewsFragment);
        tapHome(activity);
        // The child index is the row position minus the first visible position. The news row must
        // lie wholly inside the list after the drawer opens from the news page.
        View newsRow = drawerList.getChildAt(drawerIds(activity).indexOf(-1001) - drawerList.getFirstVisiblePosition());
        assertTrue(newsRow != null && newsRow.getTop() >= 0 && newsRow.getBottom() <= drawerList.getHeight());
        tapHome(activity);
        // Back from the news page returns to the exhibitions page instead of finishing the
        // activity.
        activity.onBackPressed();
        idle(0);
        assertTrue(page(activity) instanceof ExhibitionFragment);

        // Recreated, it keeps the typed search, then an open exhibition; the greeting shows no more.
        greeting.dismiss();
        shadowOf(activity).clickMenuItem(R.id.menu_item_search);
        ((EditText) activity.findViewById(R.id.txtSearch)).setText("loom");
        // recreate destroys the activity and rebuilds it from saved state. The controller then
        // holds the new instance, so activity must be fetched again.
        controller.recreate();
        activity = controller.get();
        idle(1000);
        // The latest dialog is still the greeting dismissed above, so finding it not showing means
        // no new greeting opened after the rebuild.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        search = (EditText) activity.findViewById(R.id.txtSearch);
        assertEquals("loom", search.getText().toString());
        assertEquals(View.VISIBLE, search.getVisibility());
        ListView list = (ListView) activity.findViewById(R.id.listExhibitionsSearch);
        // Only one exhibition of museum 1232 matches "loom".
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.menu_item_close);
        list = (ListView) activity.findViewById(R.id.listExhibitionsSearch);
        // Clicking row 2 of the full list opens that exhibition, and its id lands in
        // ExhibitionState.OpenExhibitionId.
        shadowOf(list).performItemClick(2);
        idle(1000);
        int open = ContainerActivity.ExhibitionState.OpenExhibitionId;
        assertTrue(open > 0);
        controller.recreate();
        activity = controller.get();
        idle(1000);
        assertTrue(page(activity) instanceof ExhibitionFragment);
        assertEquals(open, ContainerActivity.ExhibitionState.OpenExhibitionId);
        list = (ListView) activity.findViewById(R.id.listExhibitionsSearch);
        // After the rebuild the adapter still marks position 2 as open, and the bottom toolbar for
        // the open exhibition stays visible.
        assertEquals(2, ((ExhibitionsAdapter) list.getAdapter()).getCurrentOpenedPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomToolbar).getVisibility());

        activity.onBackPressed();
        // From the exhibitions page, back finishes the activity even with an exhibition open.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerLeavesOutWhatTheMuseumLacks() throws Exception {
        // 1240: no Map, no tours, no news, and not fixed.
        ContainerActivity activity = start(false, 1240);
        // The change-museum row is present because this museum was not made fixed.
        assertEquals("[" + R.id.menu_exhibitions + ", " + R.id.menu_world_map + ", " + R.id.menu_directions + ", "
                + R.id.menu_change_museum + ", " + R.id.menu_change_language + "]", drawerIds(activity).toString());
    }

    @Test
    public void newsItemShowsItsStoredImageAndText() throws Exception {
        ContainerActivity activity = start(true);
        openPage(activity, -1001);
        // News is stored as a JSON string, so it is parsed before taking item 1, the one that row
        // -1001 opens.
        JSONObject news = new org.json.JSONArray(DataManager.getCurrentMuseum(activity).getString("News")).getJSONObject(1);
        assertEquals(Core.getTranslation(activity, news.getString("Text")),
                ((TextView) activity.findViewById(R.id.newsText)).getText().toString());
        // A drawable on the photo view shows that the stored news image was loaded.
        assertNotNull(((ImageView) activity.findViewById(R.id.newsPhoto)).getDrawable());
    }

    @Test
    public void galleryFragmentPagesTheExhibitionsGallery() throws Exception {
        ContainerActivity activity = start(true);
        // The gallery is placed straight into frame_container, without the drawer, with the first
        // exhibition's JSON as its "data" argument.
        Fragment gallery = new GalleryFragment();
        Bundle args = new Bundle();
        args.putString("data", exhibition(0).toString());
        gallery.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, gallery).commit();
        // 100 ms of looper time lets the commit run and the pager lay out its first page.
        idle(100);
        ViewPager pager = (ViewPager) gallery.getView().findViewById(R.id.galleryPager);
        // The first exhibition of museum 1232 has two gallery items, and the first page shows an
        // image.
        assertEquals(2, pager.getAdapter().getCount());
        assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());
    }

    @Test
    public void directionsNavigateToTheMuseum() throws Exception {
        ContainerActivity activity = start(true);
        openPage(activity, R.id.menu_directions);
        // The directions page starts a view intent for a maps URL holding the museum's coordinates
        // and aims it at the maps app's package.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://maps.google.com/maps?daddr=55.3797,23.1206", intent.getDataString());
        assertEquals("com.google.android.apps.maps", intent.getComponent().getPackageName());
    }

    @Test
    public void changeMuseumForgetsItAndChangeLanguagePicksAgain() throws Exception {
        ContainerActivity activity = start(false);
        openPage(activity, R.id.menu_change_museum);
        // The change-museum page asks for confirmation first, using the confirm_change_museum
        // string.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_change_museum), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Confirming finishes the activity and forgets the museum, so the current id reads 0 and
        // the stored museum is null.
        assertTrue(activity.isFinishing());
        assertEquals(0, DataManager.getCurrentMuseumId(activity));
        assertNull(DataManager.getCurrentMuseum(activity));

        // The first activity is destroyed by hand, and a museum holding only its Id is stored
        // before a second ContainerActivity is built.
        controller.pause().stop().destroy();
        DataManager.setCurrentMuseum(activity, new JSONObject().put("Id", 1232));
        controller = Robolectric.buildActivity(ContainerActivity.class).setup();
        activity = controller.get();
        openPage(activity, R.id.menu_change_language);
        // Change language finishes this activity and starts PickLanguage.
        assertTrue(activity.isFinishing());
        assertEquals(PickLanguage.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
