/*
 * Shows the museum's exhibitions in an animated list and keeps its order in step with
 * DataManager's positions. onCreateView builds the adapter, rebuilds it through applyFilter on
 * each search edit, restores the saved search and opened exhibition, and starts a scheduler that
 * runs checkAndAnimate on the UI thread every 5 seconds. When the sorted positions differ from the
 * shown order, checkAndAnimate keeps both lists and reveals a refresh button. Pressing it makes
 * changeLists plan block moves, scroll to the top, close the opened item and play the moves one by
 * one through moveItem.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Adapters.ExhibitionsAdapter;
import lt.lannenex.enfoguidebase.enfoguide.Animations.ExpandRefreshAnimation;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.AnimatedListView;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.BottomToolbar;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomButton;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomEditText;
import lt.lannenex.enfoguidebase.enfoguide.Interfaces.OnExhibitionSelectedListener;
import lt.lannenex.enfoguidebase.enfoguide.Listeners.ExhibitionClickListener;
import lt.lannenex.enfoguidebase.enfoguide.Models.ExhibitionPosition;
import lt.lannenex.enfoguidebase.enfoguide.Models.MovePosition;

public class ExhibitionFragment extends Fragment
{
    /**
     * Read from the config's "CurrentMuseum" entry and passed to every adapter this fragment
     * builds.
     */
    private int _museumId;
    private AnimatedListView _listExhibitions;
    private ExhibitionsAdapter _exhibitionAdapter;
    private BottomToolbar _bottomToolbar;
    private CustomEditText _searchBar;
    private ViewGroup _refreshButtonHolder;

    /**
     * Written by the scroll listener: true in any non-idle scroll state, and _waitUntil is then
     * pushed to five seconds ahead.
     */
    private boolean _isScrolling;

    /**
     * Set while moveItem plays queued moves; checkAndAnimate returns early while it is true.
     */
    private boolean _isAnimating;
    private boolean _isOpen;

    private Date _waitUntil;

    /**
     * Shown order (a copy of the adapter's positions) and new sorted order, saved by
     * checkAndAnimate and handed to changeLists by the refresh button, which rearranges the first
     * list in place.
     */
    private ArrayList<ExhibitionPosition> _animFrom;
    private ArrayList<ExhibitionPosition> _animTo;

    /**
     * Queue of block moves built by changeLists and consumed head first by moveItem.
     */
    private ArrayList<MovePosition> _movePositions;
    private ArrayList<ExhibitionPosition> _changeListTo;

    private Context _context;

    private String TAG = "EXHIBITIONFRAGMENT";

    OnExhibitionSelectedListener _onExhibitionSelectedListener;

    /**
     * Static, so every instance shares it; each startScheduler call replaces it and onDetach shuts
     * down whichever is stored.
     */
    private static ScheduledExecutorService _listChangeScheduler;
    private static int _openedId;

    /**
     * Milliseconds of scroll duration per row between the first visible row and the top.
     */
    private int SPEEDSCROLL = 10;

    /**
     * Cleared in onDetach so ticks already posted to the UI thread make checkAndAnimate return at
     * once.
     */
    private boolean mIsRunning = true;

    /**
     * With a non-empty query, the new adapter holds DataManager's matches for the lower-cased
     * text, with no position list and no opened item. An empty query gets a copy of the positions
     * and the remembered opened id. The list, toolbar and click listener are each re-pointed,
     * because each holds its own adapter reference.
     */
    private void applyFilter()
    {
        ExhibitionClickListener ecl;

        try
        {
            _exhibitionAdapter.closeOpened(_bottomToolbar, null, true, _onExhibitionSelectedListener);
            if(!_searchBar.getText().toString().isEmpty())
            {
                _exhibitionAdapter = new ExhibitionsAdapter(_context, null, DataManager.getExhibitions(_context, _searchBar.getText().toString().toLowerCase()), _museumId, _listExhibitions, 0);
            }
            else
            {
                ArrayList<ExhibitionPosition> positionsTemp = new ArrayList<>(DataManager.getPositions());

                _exhibitionAdapter = new ExhibitionsAdapter(_context, positionsTemp, DataManager.getExhibitions(_context), _museumId, _listExhibitions, ContainerActivity.ExhibitionState.OpenExhibitionId);
            }
            _listExhibitions.setAdapter(_exhibitionAdapter);

            _bottomToolbar.setExhibitionAdapter(_exhibitionAdapter);

            ecl = new ExhibitionClickListener((ExhibitionsAdapter) _listExhibitions.getAdapter(), _bottomToolbar, _onExhibitionSelectedListener);
            _listExhibitions.setOnItemClickListener(ecl);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }


        // Outside the try, so state is saved even when the rebuild failed; it is then the previous
        // adapter's state.
        _onExhibitionSelectedListener.saveExhibitionState(_exhibitionAdapter.getState());
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host must implement OnExhibitionSelectedListener; otherwise the cast fails, the
        // trace is printed and the field keeps its value.
        try
        {
            _onExhibitionSelectedListener = (OnExhibitionSelectedListener) activity;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            _onExhibitionSelectedListener = (OnExhibitionSelectedListener) context;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mIsRunning = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment


        final View view = inflater.inflate(R.layout.fragment_exhibition, container, false);
        _context = inflater.getContext();

        final ExhibitionClickListener ecl;

        try
        {
            _museumId = DataManager.getConfig(_context).getInt("CurrentMuseum");

            _listExhibitions = (AnimatedListView) view.findViewById(R.id.listExhibitionsSearch);

            ArrayList<ExhibitionPosition> positionsTemp = new ArrayList<>(DataManager.getPositions());
            _exhibitionAdapter = new ExhibitionsAdapter(_context, positionsTemp, DataManager.getExhibitions(_context), _museumId, _listExhibitions, ContainerActivity.ExhibitionState.OpenExhibitionId);
            _listExhibitions.setAdapter(_exhibitionAdapter);

            _listExhibitions.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    if(scrollState == SCROLL_STATE_IDLE)
                    {
                        _isScrolling = false;
                    }
                    else
                    {
                        _isScrolling = true;
                        Date now = new Date();
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(now);
                        cal.add(Calendar.SECOND, 5);
                        _waitUntil = cal.getTime();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {

                }
            });

            _bottomToolbar = (BottomToolbar) view.findViewById(R.id.bottomToolbar);

            _bottomToolbar.setExhibitionAdapter(_exhibitionAdapter);
            _bottomToolbar.setOnExhibitionSelectedListener(_onExhibitionSelectedListener);

            _searchBar = (CustomEditText) view.findViewById(R.id.txtSearch);
            _searchBar.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    applyFilter();
                }
            });

            ecl = new ExhibitionClickListener((ExhibitionsAdapter) _listExhibitions.getAdapter(), _bottomToolbar, _onExhibitionSelectedListener);
            _listExhibitions.setOnItemClickListener(ecl);

            // Restoring a search also shows the bar, which keeps checkAndAnimate idle while the
            // search is visible.
            if(!ContainerActivity.ExhibitionState.SearchText.isEmpty())
            {
                _searchBar.setText(ContainerActivity.ExhibitionState.SearchText);
                _searchBar.setVisibility(View.VISIBLE);
                applyFilter();
            }

            // A non-zero id means an exhibition was open: the list jumps to it, and the toolbar
            // opens once the view has been laid out, through view.post.
            if(ContainerActivity.ExhibitionState.OpenExhibitionId != 0)
            {
                int exhibitionPosition = _exhibitionAdapter.getCurrentOpenedPosition();
                _listExhibitions.setSelection(exhibitionPosition);

                view.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _bottomToolbar.openNoAnimation();
                    }
                });
            }


            _refreshButtonHolder = (ViewGroup) view.findViewById(R.id.refreshButtonWrapper);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        _isOpen = true;

        CustomButton refreshButton = (CustomButton)view.findViewById(R.id.refreshButton);
        // The reorder applies only when the search bar is gone, because search adapters have no
        // position list. Audio playback stops with it.
        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                _refreshButtonHolder.setVisibility(View.GONE);
                if(_searchBar.getVisibility() == View.GONE)
                {
                    changeLists(_animFrom, _animTo, null);
                    Core.getAudioController().stop();
                }
            }
        });

        startScheduler();

        return view;
    }

    /**
     * Only rows up to the last visible one are checked. At a mismatch at i, the method either
     * brings the target's item i forward or sends the current item i to its target place,
     * whichever travels farther. It moves the run of items that already follow in matching order
     * and applies the move to from. With no moves, runnableAfterAnimation runs at once.
     */
    public void changeLists(final ArrayList<ExhibitionPosition> from, final ArrayList<ExhibitionPosition> to, final Runnable runnableAfterAnimation)
    {
        _movePositions = new ArrayList<>();

        int lastVisibleItem = _listExhibitions.getLastVisiblePosition();
        for(int i = 0; i <= lastVisibleItem; i++)
        {
            if(from.get(i).getExhibitionId() != to.get(i).getExhibitionId())
            {
                int positionInToList = getPositionById(to, from.get(i).getExhibitionId());
                int positionFromList = getPositionById(from, to.get(i).getExhibitionId());
                int positionFrom,
                        positionTo;

                // Example: from [A,B,C] and to [C,A,B] at i 0. A is at 1 in to and C is at 2 in
                // from; 2 > 1, so C moves from 2 to 0. offSet is 1, and from becomes [C,A,B].
                if(Math.abs(positionFromList - i) > Math.abs(positionInToList - i))
                {
                    positionFrom = positionFromList;
                    positionTo = i;
                }
                else
                {
                    positionFrom = i;
                    positionTo = positionInToList;
                }


                // Counts the items that match pairwise, up to the first mismatching pair
                int offSet = 0;
                while(
                        positionFrom + offSet < from.size() &&
                                positionTo + offSet < to.size()
                        )
                {
                    int fromId = from.get(positionFrom + offSet).getExhibitionId();
                    int toId = to.get(positionTo + offSet).getExhibitionId();
                    if(fromId != toId)
                    {
                        break;
                    }
                    offSet++;
                }

                MovePosition movePosition = new MovePosition(positionFrom, positionTo, offSet);
                moveExhibition(from, movePosition.getPositionFrom(), movePosition.getPositionTo(), offSet);
                _movePositions.add(movePosition);
                // Stays on this index so the item now at i is compared again.
                i--;
            }
        }

        if(_movePositions.size() > 0)
        {
            _changeListTo = to;
            // After the scroll the opened item is closed, and only then are the views refreshed
            // and the moves started.
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if(_movePositions.size() > 0)
                    {
                        Runnable afterCloseRunnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                _listExhibitions.invalidateViews();

                                moveItem(runnableAfterAnimation);
                            }
                        };

                        _exhibitionAdapter.closeOpened(_bottomToolbar, afterCloseRunnable, true, _onExhibitionSelectedListener);
                    }
                }
            };

            smoothScrollToTopPositionWithRunnable(runnable);

        }
        else if(runnableAfterAnimation != null)
        {
            runnableAfterAnimation.run();
        }
    }

    /**
     * Example: first visible row 12 gives a 120 ms scroll, and the runnable is posted after 240 ms
     * so the scroll has settled. At row 0 both are 0.
     */
    private void smoothScrollToTopPositionWithRunnable(Runnable runnable)
    {
        int firstVisiblePosition = _listExhibitions.getFirstVisiblePosition();
        int speed = SPEEDSCROLL * firstVisiblePosition;
        _listExhibitions.smoothScrollToPositionFromTop(0, 0, speed);
        _listExhibitions.postDelayed(runnable, speed * 2);
    }

    /**
     * Each call animates the head of _movePositions; the list's completion callback removes that
     * head and calls back in here. Scrolling stays locked and _isAnimating stays set until the
     * queue empties, and then runnableAfterAnimation runs.
     */
    private void moveItem(final Runnable runnableAfterAnimation)
    {
        if(_movePositions.size() == 0)
        {
            _isAnimating = false;
            _listExhibitions.unlockScroll();
            if(runnableAfterAnimation != null)
            {
                runnableAfterAnimation.run();
            }

            return;
        }

        _isAnimating = true;

        _listExhibitions.lockScroll();

        final MovePosition movePosition = _movePositions.get(0);
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                _movePositions.remove(0);
                moveItem(runnableAfterAnimation);
            }
        };
        _listExhibitions.moveItem(movePosition.getPositionFrom(), movePosition.getPositionTo(), movePosition.getItemCount(), runnable);
    }

    /**
     * Removing at oldPosition shifts the next item into that slot; reinserting in reverse at
     * newPosition, which is counted after removal, keeps the items' order. Example: [A,B,C,D] with
     * old 0, new 2 and offSet 2 becomes [C,D], then [C,D,A,B].
     */
    private void moveExhibition(ArrayList<ExhibitionPosition> list, int oldPosition, int newPosition, int offSet)
    {
        ArrayList<ExhibitionPosition> modelsToMove = new ArrayList<>();

        for(int i = 0; i < offSet; i++)
        {
            modelsToMove.add(list.get(oldPosition));
            list.remove(oldPosition);
        }

        for(int i = offSet - 1; i >= 0; i--)
        {
            ExhibitionPosition model = modelsToMove.get(i);
            list.add(newPosition, model);
        }
    }

    /**
     * Drops stale data, sorts the current positions and compares them index by index with a copy
     * of the adapter's order. The first difference saves both lists and reveals the refresh button
     * without touching the list. It does nothing during an animation, a visible search or after
     * detach, or when the adapter has no position list.
     */
    private void checkAndAnimate(Runnable runnableAfterAnimation)
    {
        if(_isAnimating || (_searchBar.getVisibility() == View.VISIBLE) || !mIsRunning)
        {
            return;
        }

        DataManager.invalidateOld();

        if(_exhibitionAdapter != null)
        {
            ArrayList<ExhibitionPosition> positions = _exhibitionAdapter.getPositions();
            if(positions == null)
            {
                return;
            }

            // Copied because changeLists rearranges this list in place, which leaves the adapter's
            // own list untouched.
            ArrayList<ExhibitionPosition> from = new ArrayList<>(_exhibitionAdapter.getPositions());
            ArrayList<ExhibitionPosition> to = DataManager.getPositions();
            Collections.sort(to);

            int totalSize = to.size();
            for(int i = 0; i < totalSize; i++)
            {
                if(from.get(i).getExhibitionId() != to.get(i).getExhibitionId())
                {
                    _animFrom = from;
                    _animTo = to;
                    showRefreshButton();
                    return;
                }
            }
        }

    }

    /**
     * Linear search; returns the first index holding the id, or -1.
     */
    private int getPositionById(ArrayList<ExhibitionPosition> eps, int id)
    {
        int size = eps.size();
        for(int i = 0; i < size; i++)
        {
            if(eps.get(i).getExhibitionId() == id)
            {
                return i;
            }
        }
        return -1;
    }

    private void showRefreshButton()
    {
        // A pending change seen again on later ticks doesn't restart the expand animation.
        if(_refreshButtonHolder.getVisibility() != View.VISIBLE)
        {
            final ExpandRefreshAnimation a = new ExpandRefreshAnimation(_refreshButtonHolder, 800);
            _refreshButtonHolder.startAnimation(a);
        }
    }

    private void startScheduler()
    {
        // Ticks run on the executor's thread, so each one posts to the UI thread before touching
        // views; the first tick is queued right away.
        _listChangeScheduler = Executors.newSingleThreadScheduledExecutor();
        _listChangeScheduler.scheduleAtFixedRate
                (new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                checkAndAnimate(null);
                            }
                        });
                    }
                }, 0, 5, TimeUnit.SECONDS); // Paleist kas 5 sekundes.
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Stops polling; mIsRunning covers ticks already posted.
        _listExhibitions.destroy();
        _listChangeScheduler.shutdown();

        mIsRunning = false;
    }


}
