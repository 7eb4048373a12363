/*
 * Hosts one content fragment at a time in a frame container, next to a navigation drawer built
 * from resource arrays and the current museum's JSON. Drawer clicks, back presses, listener
 * callbacks and restored page ids all pass through DisplayView or a direct fragment replace. Each
 * of these records the shown page in the static _current and then calls setActionBarIcons, which
 * derives action bar item visibility from _current, drawer state, search state and the static
 * TourState. The static ExhibitionState and TourState outlive each activity instance:
 * onSaveInstanceState writes them to the bundle, and onCreate reads them back along with tour
 * intent extras. onPause hands a running tour to TourService and onResume stops it again, while
 * close resets all shared state before finishing.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Adapters.DrawerListAdapter;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomTextView;
import lt.lannenex.enfoguidebase.enfoguide.Helpers.Beacons;
import lt.lannenex.enfoguidebase.enfoguide.Interfaces.OnExhibitionSelectedListener;
import lt.lannenex.enfoguidebase.enfoguide.Models.DrawerItem;
import lt.lannenex.enfoguidebase.enfoguide.Models.ExhibitionFragmentState;
import lt.lannenex.enfoguidebase.enfoguide.Models.TourState;
import lt.lannenex.enfoguidebase.enfoguide.Services.MessagesService;
import lt.lannenex.enfoguidebase.enfoguide.Services.TourService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the exhibition listener callbacks used by the hosted fragments. Page ids are menu
 * resource ids, the hidden EXHIBITIONINFOID, or -1000 minus a news index.
 */
public class ContainerActivity extends FragmentActivity implements
        OnExhibitionSelectedListener {

	/**
	 * When _current holds this id, no drawer row matches and setActionBarIcons hides all four
	 * items: it isn't exhibitions, tours or a map, and 110 is above the -1000 news range.
	 */
	private final int EXHIBITIONINFOID = 110;  //never change!!!  hidden id for exhibition info
	private final int GALLERYID = 100;
    private DrawerLayout _drawerLayout;
    private ListView _drawerListView;
    private ActionBarDrawerToggle _drawerToggle;

    private String[] _navMenuTitles;
    private TypedArray _navMenuIcons;

    private ArrayList<DrawerItem> _drawerItems;
    private DrawerListAdapter _drawerListAdapter;

    /**
     * Id of the page currently in the frame, with 0 meaning none yet. Because it is static it
     * survives activity recreation, and close resets it to 0.
     */
    private static int _current = 0;

    private Menu _menu;

    /**
     * These static fields are shared with the fragments. They are replaced rather than mutated
     * whenever a fresh state is needed, as in close and on tour end.
     */
    public static ExhibitionFragmentState ExhibitionState = new ExhibitionFragmentState();  //init with defaults
    public static TourState TourState = new TourState();  //initial tour state
    /**
     * Assigned in onCreate once the drawer and action bar are set up.
     */
    public static ContainerActivity MainContainer;
    
    /**
     * The greeting dialog is shown only while this is true. Restoring from a bundle or a non-zero
     * _current clears it, and close sets it back to true.
     */
    private static boolean mFirstStart = true;
    /**
     * Loaded in onCreate. The drawer filters, the title, getDefaultPage and onExhibitionPosition
     * all read it.
     */
    private JSONObject CurrentMuseum;

    @Override
    public void onExhibitionClosed() {
        // Goes through DisplayView so the drawer selection and action bar are updated. _current is
        // EXHIBITIONINFOID at this point, so the same-page check does not skip the call.
        DisplayView(R.id.menu_exhibitions);
    }

    @Override
    public void onExhibitionSelected(JSONObject data) {
        // Replaces the frame directly instead of using DisplayView, so the drawer check and
        // TourState.IsTourOpen stay as they were.
        Fragment fragment = new ExhibitionInfoFragment();
        Bundle args = new Bundle();
        args.putString("data", data.toString());

        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, fragment).commit();

        // Marking the hidden id keeps search and close hidden, and lets a later
        // DisplayView(R.id.menu_exhibitions) pass its same-page check.
        _current = EXHIBITIONINFOID;

        setActionBarIcons(_menu);
    }

    @Override
    public void onTourSelected(JSONObject data) {
        Fragment fragment = new TourFragment();
        Bundle args = new Bundle();
        args.putString("data", data.toString());

        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, fragment, "TOUR").commit();

        // A fresh state is built only when no tour is running, so an active tour's progress is
        // kept.
        if (TourState.TourId == 0)
        {
            TourState = new TourState();
        }

        try
        {
            // Setting IsTourOpen enables the tour start or end item. Both items also require
            // _current to be R.id.menu_tours, which this method does not change.
            TourState.IsTourOpen = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        setActionBarIcons(_menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);

        // Kept so later state changes can refresh the items. Until this runs _menu is null, and
        // setActionBarIcons returns early.
        _menu = menu;
        setActionBarIcons(menu);

        return true;
    }

    /**
     * For example, on the exhibitions page with the drawer closed, the search box hidden and
     * SearchText empty, search shows and close hides. Once the box is visible, search hides and
     * close shows. Close always shows on maps and news pages (ids -1000 and below). Tour start
     * shows when the tours page is open and TourId is 0; tour end shows when TourId is above 0.
     */
    private void setActionBarIcons(Menu menu)
    {
        if (menu == null) { return; }

        // This searches the whole activity view tree. The box is null when no fragment containing
        // it is attached, and it then counts as hidden.
        EditText txtSearch = (EditText) findViewById(R.id.txtSearch);
        // Relies on setDrawer having assigned _drawerLayout during onCreate.
        boolean drawerOpen = _drawerLayout.isDrawerOpen(Gravity.START);
        boolean searchVisible = txtSearch != null && txtSearch.getVisibility() == View.VISIBLE;
        // ExhibitionState can be null because saveExhibitionState stores whatever state it
        // receives.
        String searchText = (ExhibitionState != null) ? ExhibitionState.SearchText : "";


        MenuItem menuItemSearch = menu.findItem(R.id.menu_item_search);
        MenuItem menuItemClose = menu.findItem(R.id.menu_item_close);
        MenuItem menuItemTourStart = menu.findItem(R.id.menu_item_tour_start);
        MenuItem menuItemTourEnd = menu.findItem(R.id.menu_item_tour_end);

        menuItemSearch.setVisible(!drawerOpen && _current == R.id.menu_exhibitions && !searchVisible && searchText.isEmpty());
        // The close test reads menuItemSearch.isVisible(), so it must come after the search item's
        // visibility is set.
        menuItemClose.setVisible(((_current == R.id.menu_exhibitions && !menuItemSearch.isVisible()) ||
                _current == R.id.menu_map || _current <= -1000 || _current == R.id.menu_world_map) && !drawerOpen);
        menuItemTourStart.setVisible(_current == R.id.menu_tours && TourState.TourId == 0 && TourState.IsTourOpen);
        menuItemTourEnd.setVisible(_current == R.id.menu_tours && TourState.TourId > 0 && TourState.IsTourOpen);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs after every invalidateOptionsMenu from the drawer toggle, so items hide while the
        // drawer is open.
        setActionBarIcons(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    private void setMenuItemsVisibility() {

    }

    /**
     * Rows come from three parallel resource arrays (titles, ids, icons) read at the same index i.
     * One news row is then appended per element of the museum's News array. An exception anywhere
     * in the outer try skips the remaining setup, including setting the adapter.
     */
    private void setDrawer() {
        try {
            JSONObject config = DataManager.getConfig(getApplicationContext());

            boolean isFixed = config.getBoolean("FixedMuseum");

            _drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
            _drawerListView = (ListView) findViewById(R.id.drawer_list);

            // setting the nav drawer list item click listener
            _drawerListView.setOnItemClickListener(new SlideMenuClickListener());

            // When the drawer closes the museum name is restored as title; when it opens the title
            // is cleared. Both handlers invalidate the menu so setActionBarIcons reruns.
            _drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout,
                    R.string.open, R.string.close) {
                public void onDrawerClosed(View view) {

                    try {
                        setTitle(Core.getTranslation(view.getContext(), CurrentMuseum.getString("Name")));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    invalidateOptionsMenu();
                }

                public void onDrawerOpened(View drawerView) {
                    setTitle("");

                    invalidateOptionsMenu();
                }
            };

            Resources res = getResources();


            _drawerLayout.setDrawerListener(_drawerToggle);

            _navMenuTitles = res.getStringArray(R.array.menu_items);
            TypedArray ids = res.obtainTypedArray(R.array.menu_items_ids);
            _navMenuIcons = res.obtainTypedArray(R.array.menu_items_icons);

            _drawerItems = new ArrayList<>();

            for (int i = 0; i < _navMenuTitles.length; ++i) {
                // If an entry has no resource id this gives -1, which matches none of the filters
                // below.
                int id = ids.getResourceId(i, -1);
                // The local map row is dropped when the museum has no Map or Map is JSON null.
                if (id == R.id.menu_map && (!CurrentMuseum.has("Map") || CurrentMuseum.isNull("Map")))
                {
                    continue;
                }

                // The config flag FixedMuseum removes the option to switch museums.
                if (id == R.id.menu_change_museum && isFixed)
                {
                    continue;
                }

                if (id == R.id.menu_tours)
                {
                    if (!CurrentMuseum.has("Tours") || CurrentMuseum.isNull("Tours")) { continue; }

                    // If Tours is not a parsable array, the exception is only printed and the
                    // tours row is still added, because continue is not reached.
                    try
                    {
                        JSONArray tours = new JSONArray(CurrentMuseum.getString("Tours"));
                        if (tours.length() == 0)
                        {
                            continue;
                        }
                    }
                    catch (Exception ex) { ex.printStackTrace(); }
                }

                _drawerItems.add(new DrawerItem(_navMenuTitles[i],
                        _navMenuIcons.getResourceId(i, -1), id));
            }

            //add news items in menu
            try {
                JSONObject museum = DataManager.getCurrentMuseum(this);

                // A News value stored as the literal string "null" is treated the same as a
                // missing one.
                if (museum != null && museum.has("News") && !museum.isNull("News") && !museum.getString("News").equals("null")) {
                    JSONArray news_items = new JSONArray(museum.getString("News"));
                    int count = news_items.length();

                    for (int i = 0; i < count; i++) {
                        JSONObject obj = news_items.getJSONObject(i);

                        String title = Core.getTranslation(this.getApplicationContext(), obj.getString("Title"));
                        // For example, the third news item (i = 2) gets id -1002; DisplayView
                        // later turns this into Id -2 for NewsFragment.
                        int id = -1000 - i;
                        _drawerItems.add(new DrawerItem(title, R.drawable.ic_info, id));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The adapter is built over the same _drawerItems list that DisplayView scans to find
            // the row to check.
            _drawerListAdapter = new DrawerListAdapter(getApplicationContext(),
                    _drawerItems);

            _drawerListView.setAdapter(_drawerListAdapter);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override public void onPause() {
    	super.onPause();

        // Beacons are stopped here and re-initialised in onResume.
        Beacons.stop();

        // A running tour, meaning TourId above 0, is handed to TourService with its data, visited
        // items and current exhibition. onResume stops that service again.
        if (TourState.TourId > 0)
        {
            Intent intent = new Intent(this, TourService.class);
            intent.putExtra("TourData", TourState.TourData.toString());
            intent.putExtra("VisitedTourItems", TourState.VisitedTourItems);
            intent.putExtra("CurrentExhibitionId", TourState.CurrentExhibitionId);
            intent.setAction(TourService.STARTSERVICE);
            startService(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The DataManager context is re-pointed at this activity on every resume, as it is in
        // onCreate.
        DataManager.setContext(this);

        Core.getAudioController().resumeOnReturn();

        Beacons.init(this);

        Intent intent = new Intent(this, TourService.class);
        // Stops any service that onPause started, so the tour is driven by the activity again.
        stopService(intent);

        // The tours page makes sense only with a running tour; otherwise the default page is shown
        // on return.
        if (_current == R.id.menu_tours && TourState.TourId == 0)
        {
            DisplayView(getDefaultPage());
        }
    }
    
    /**
     * Posts to the UI thread so it can be called from callbacks such as the drawer toggle. It
     * writes into the custom title view that setActionBar installs, or into the standard title if
     * no custom view is set. A null title becomes "".
     */
    private void setTitle(final String title) {
    	runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	final ActionBar actionBar = getActionBar();

		    	  if(actionBar != null) {
		    	    final View titleView = actionBar.getCustomView();

		    	    if(titleView != null) {
		    	      final CustomTextView actionBarTitleTextView = (CustomTextView) titleView.findViewById(R.id.action_bar_title);

		    	      if(actionBarTitleTextView != null) {
		    	        actionBarTitleTextView.setText(title != null ? title : "");
		    	      }
		    	    } else {
		    	      actionBar.setTitle(title != null ? title : "");
		    	    }
		    	  }
		    }
		});
    }

    /**
     * Slide menu item click listener
     */
    private class SlideMenuClickListener implements
            ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Position indexes the adapter, which lists _drawerItems in order, so the item's id is
            // the page id.
            DrawerItem item = (DrawerItem) _drawerListAdapter.getItem(position);

            DisplayView(item.getId());
        }
    }

    /**
     * The same-page check skips the call unless displayId is the tours page, which is always
     * rebuilt so the list reflects the current tour. Language change closes the activity and opens
     * PickLanguage. Directions and change museum run their action without replacing the frame or
     * changing _current. An id that produces no fragment only clears IsTourOpen.
     */
    public void DisplayView(int displayId) {

    	if (displayId != _current || displayId == R.id.menu_tours) {
            //clear tour open state
    		if (TourState != null)
    		{
    			// Cleared on every navigation; only the tours branch below sets it again, and only
    			// when a tour is running.
    			TourState.IsTourOpen = false;
    		}

            Fragment fragment = null;
            Bundle args = new Bundle();

            if (displayId == R.id.menu_exhibitions) {
                fragment = new ExhibitionFragment();
            }
            
            if (displayId == R.id.menu_change_language) {
                close();

                Intent intent = new Intent(this, PickLanguage.class);
                startActivity(intent);
            }
            else {

                if (displayId == R.id.menu_map) {
                    fragment = new LocalMapFragment();
                    args.putBoolean("showPosition", false);
                }

		    if (displayId == R.id.menu_world_map) {
                    try {
                        if (DataManager.isOffline(getApplicationContext())) {
                        	fragment = new GlobalMapFragment();
			    } else {
                            fragment = new GlobalMapFragment();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        fragment = new GlobalMapFragment();
                    }
                }

                if (displayId == R.id.menu_tours)
                {
                    fragment = new TourListFragment();
                    
                    // Reopening the tour list during a running tour marks the tour open, so the
                    // end item can show.
                    if (TourState.TourId > 0)
                    {
                    	TourState.IsTourOpen = true;
                    }
                }

                if (displayId == R.id.menu_directions) {
                    showDirections();
                }
                else if (displayId == R.id.menu_change_museum) {
                    changeMuseum();
                }
                else {
                    // The -1000 range holds news rows. A fresh bundle drops any map arguments, and
                    // Id is displayId + 1000, for example -1000 gives 0 and -1002 gives -2.
                    if (displayId <= -1000) {
                        fragment = new NewsFragment();
                        args = new Bundle();

                        args.putInt("Id", displayId + 1000);
                    }

                    if (fragment != null) {
                        fragment.setArguments(args);

                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.frame_container, fragment).commit();

                        // _current is updated only when a fragment was actually shown, so
                        // directions and change museum leave the page id unchanged.
                        _current = displayId;

                        setActionBarIcons(_menu);

                        // Scans from the end for the row with this id. The result is -1 when the
                        // page has no drawer row, for example a filtered map entry.
                        int row = _drawerItems.size() - 1;
                        while (row >= 0 && _drawerItems.get(row).getId() != displayId) row--;
                        _drawerListView.setItemChecked(row, true);
                        _drawerListView.setSelection(row);
                        _drawerLayout.closeDrawers();
                    }
                }
            }
        }
    }


    
    /**
     * Asks for confirmation first. Yes deletes the stored config and closes the activity; no just
     * dismisses the dialog.
     */
    private void changeMuseum()
    {
    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	DataManager.deleteConfig(getApplicationContext());
                    close();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            break;
		        }
		    }
		};

        Resources res = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(res.getString(R.string.confirm_change_museum)).setPositiveButton(res.getString(R.string.yes), dialogClickListener)
		    .setNegativeButton(res.getString(R.string.no), dialogClickListener).show();
    }
    
    /**
     * Back closes the activity only when the default page's own fragment is showing; for tours
     * this also requires that no tour is running. Any other case returns to the default page. For
     * example, with default page Tours, a running tour and the tour list showing, back reloads the
     * tours page, since DisplayView never skips tours.
     */
    @Override
    public void onBackPressed() {

        Log.i("NAV", "Container back");

        int defaultPage = getDefaultPage();

        if (defaultPage == R.id.menu_exhibitions
                && getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ExhibitionFragment)
        {
            close();
        }
        else if (defaultPage == R.id.menu_tours && TourState.TourId == 0
                && getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof TourListFragment)
        {
            close();
        }
        else if (defaultPage == R.id.menu_world_map
                && getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof GlobalMapFragment)
        {
            close();
        }
        else
        {
            DisplayView(getDefaultPage());
        }
    }

    /**
     * Resets every static field this activity owns, so the next launch starts fresh and shows the
     * greeting again. It also stops audio and TourService before finishing.
     */
    private void close()
    {
        TourState = new TourState();
        _current = 0;

        ExhibitionState = new ExhibitionFragmentState();

        Core.getAudioController().stop();
        mFirstStart = true;

        Intent intent = new Intent(this, TourService.class);
        stopService(intent);

        finish();
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle) {
    	// Saves the page id and language, plus the exhibition and tour fields that onCreate reads
    	// back under the same keys.
    	bundle.putInt("CurrentPageId", _current);
    	bundle.putString("Language", Core.getLanguage(getApplicationContext()));

        if (ExhibitionState != null)
        {
            bundle.putInt("OpenExhibitionId", ExhibitionState.OpenExhibitionId);
            bundle.putString("SearchText", ExhibitionState.SearchText);
        }

        if (TourState != null)
        {
        	bundle.putIntegerArrayList("VisitedTourItems", TourState.VisitedTourItems);
        	bundle.putInt("TourId", TourState.TourId);
        }
        
    	super.onSaveInstanceState(bundle);
    }

    /**
     * Copies the live search box text into the state before storing it, because setActionBarIcons
     * uses SearchText to decide whether the search item shows. A null state is stored as null.
     */
    @Override
    public void saveExhibitionState(ExhibitionFragmentState state)
    {
        EditText etSearch = (EditText) findViewById(R.id.txtSearch);

        if (etSearch != null && state != null)
        {
            state.SearchText = etSearch.getText().toString();
        }

        ExhibitionState = state;
    }
    
    @Override 
    protected void onCreate(Bundle savedInstanceState) { 
        // The order here matters: saved state is restored, then language, then the museum, then
        // tour extras. After that come the drawer, action bar, title and first page, in that
        // order. An exception skips the rest of the try, but the message receiver still starts.
        DataManager.setContext(this);
        setContentView(R.layout.activity_container);
        super.onCreate(savedInstanceState);

        try
        {
            if (savedInstanceState != null)
            {
                // A missing key gives 0, which later selects the default page.
                _current = savedInstanceState.getInt("CurrentPageId");

                ExhibitionState.OpenExhibitionId = savedInstanceState.getInt("OpenExhibitionId", 0);
                ExhibitionState.SearchText = savedInstanceState.getString("SearchText", "");

                TourState.VisitedTourItems = savedInstanceState.getIntegerArrayList("VisitedTourItems");
                TourState.TourId = savedInstanceState.getInt("TourId", 0);

                Core.setLanguage(savedInstanceState.getString("Language"), getBaseContext());

                mFirstStart = false;
            }

            Core.resetLanguage(getBaseContext());

            // A non-zero static _current means this process has already shown a page, so the
            // greeting is suppressed.
            if (_current != 0)
            {
                mFirstStart = false;
            }

            CurrentMuseum = DataManager.getCurrentMuseum(getApplicationContext());

            //load tour state from intent extras
            {
                Bundle extras = getIntent().getExtras();

                if (extras != null)
                {
                    // Uses the same extra keys that onPause sends to TourService. The tour with a
                    // matching Id is looked up in the museum's Tours. If none matches, TourData
                    // and the visited items stay as they were.
                    int tourId = extras.getInt("TourId", 0);

                    if (tourId > 0)
                    {
                        _current = R.id.menu_tours;
                        TourState.TourId = extras.getInt("TourId");
                        JSONArray toursArray = new JSONArray(CurrentMuseum.getString("Tours"));

                        int count = toursArray.length();
                        for (int i = 0; i < count; i++)
                        {
                            JSONObject tour = toursArray.getJSONObject(i);
                            if (tour.getInt("Id") == TourState.TourId) {
                                TourState.TourData = tour;
                                TourState.VisitedTourItems = extras.getIntegerArrayList("VisitedTourItems");
                                TourState.CurrentExhibitionId = extras.getInt("CurrentExhibitionId");
                            }
                        }
                    }
                }
            }

            // set up drawer
            setDrawer();

            // Must run before setTitle so that the title lands in the custom title view.
            setActionBar();

            setTitle(Core.getTranslation(this.getApplicationContext(), CurrentMuseum.getString("Name")));
            
            ContainerActivity.MainContainer = this;
            
            // When _current already equals a restored non-tours page, DisplayView skips it and the
            // frame keeps the fragment that the fragment manager restored.
            DisplayView(_current == 0 ? getDefaultPage() : _current);

            if (mFirstStart) {
                showGreeting();

                mFirstStart = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        MessagesService.startMessageReceiver(getApplicationContext());
    }

    /**
     * Maps the museum's DefaultPage string to a page id. For example "Map" gives the world map,
     * not the local map. A missing key or any other value falls back to exhibitions.
     */
    private int getDefaultPage()
    {
        try
        {
            String defaultPage = CurrentMuseum.getString("DefaultPage");

            switch (defaultPage)
            {
                case "Exhibitions":
                    return R.id.menu_exhibitions;
                case "Tours":
                    return R.id.menu_tours;
                case "Map":
                    return R.id.menu_world_map;
            }
        }
        catch (Exception ex)
        {
            // no default page set, fall back to exhibitions
        }

        return R.id.menu_exhibitions;
    }

    private void showGreeting()
    {
        // Posted with a 1000 ms delay on a Handler of the calling thread. The museum is fetched
        // again when it runs, and nothing is shown if the translated greeting is null or empty.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject museum = DataManager.getCurrentMuseum(ContainerActivity.this);

                    String message = Core.getTranslation(getApplicationContext(), museum.getString("GreetingsMessage"));

                    if (message != null && !message.isEmpty()) {
                        new AlertDialog.Builder(ContainerActivity.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        //do nothing, just close
                                    }
                                })
                                .show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 1000);
    }
    
    /**
     * Opens a maps directions view with the museum's latitude and longitude as the destination,
     * aimed at the Google Maps activity class. If that app is absent, startActivity throws and the
     * exception is only printed.
     */
    public void showDirections()
    {
        try {    
            JSONObject museum = DataManager.getCurrentMuseum(getApplicationContext());

            double lat = museum.getDouble("LocationLatitude");
            double lon = museum.getDouble("LocationLongitude");

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
                    Uri.parse("http://maps.google.com/maps?daddr=" + lat + "," + lon));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName("com.google.android.apps.maps", 
                    "com.google.android.maps.MapsActivity");

            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Installs the title_view layout as a custom view, whose action_bar_title child setTitle
     * writes into. The standard title is hidden.
     */
    private void setActionBar()
    {
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);

            LayoutInflater inflator = LayoutInflater.from(this);

            View v = inflator.inflate(R.layout.title_view, null);

            actionBar.setCustomView(v);
        }
    }

    @Override
    public void onDestroy() {
        // Audio is stopped when the activity is destroyed, as it is in close.
        Core.getAudioController().stop();

        super.onDestroy();
    }

    /**
     * Shows the exhibition's position on the local map when the museum has a Map, and otherwise on
     * the world map. Either way showPosition is true, unlike the drawer's map entry. Setting
     * _current makes the close item appear, and close returns to exhibitions.
     */
    @Override
    public void onExhibitionPosition(JSONObject data) {

        if (CurrentMuseum != null && CurrentMuseum.has("Map") && !CurrentMuseum.isNull("Map")) {
            // local map
            Fragment fragment = new LocalMapFragment();
            Bundle args = new Bundle();

            args.putString("data", data.toString());
            args.putBoolean("showPosition", true);

            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, fragment).commit();

            _current = R.id.menu_map;

        } else {
            // world map
            GlobalMapFragment fragment = new GlobalMapFragment();
            Bundle args = new Bundle();
            args.putString("data", data.toString());
            args.putBoolean("showPosition", true);
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
            _current = R.id.menu_world_map;
        }
        setActionBarIcons(_menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the home button first.
        if (_drawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }

        // get search edit text
        EditText txtSearch = (EditText) findViewById(R.id.txtSearch);
        
        int id = item.getItemId();

        if (id == R.id.menu_item_search) {
            // Showing the box makes searchVisible true, so the refresh below hides search and
            // shows close.
            txtSearch.setVisibility(View.VISIBLE);
            txtSearch.requestFocus();

            // Show soft keyboard for EditText
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(txtSearch, InputMethodManager.SHOW_IMPLICIT);
        } else if (id == R.id.menu_item_close) {
        	// Close on the exhibitions page clears and hides the search box and its keyboard. On
        	// maps or news it returns to exhibitions instead.
        	if (_current == R.id.menu_exhibitions) {
        		txtSearch.setText("");
        		txtSearch.setVisibility(View.GONE);
        		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
        		inputManager.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
        	}

        	if (_current == R.id.menu_map || _current <= -1000 || _current == R.id.menu_world_map) DisplayView(R.id.menu_exhibitions);
        } else if (id == R.id.menu_item_tour_end) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            Resources res = getResources();

            builder.setMessage(res.getString(R.string.end_tour));

            builder.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Ending a tour discards its state and stops audio before leaving for the
                    // default page.
                    TourState = new TourState();
                    Core.getAudioController().stop();
                    DisplayView(getDefaultPage());

                    dialogInterface.dismiss();
                }
            });

            builder.setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            builder.show();

        } else if (id == R.id.menu_item_tour_start) {
            // Relies on onTourSelected having added the fragment under the "TOUR" tag.
            TourFragment frag = (TourFragment)getSupportFragmentManager().findFragmentByTag("TOUR");
            frag.startTour();
        } else {
        	return super.onOptionsItemSelected(item);
        }

        // Only reached for items handled above, so their visibility reflects the new state.
        setActionBarIcons(_menu);

        return true;
    }
}
