/*
 * A bottom bar, inflated through data binding against the shared audio controller and the current
 * exhibition model from Core. Its buttons play or pause audio, close the exhibition, forward info
 * and map requests to the listener, and launch VideoActivity. Closing goes through the adapter
 * when one is set and otherwise straight to the listener. open and close play slide animations,
 * and close also stops playback. Only the two-argument constructor inflates the layout and wires
 * the buttons.
 */
package lt.lannenex.enfoguidebase.enfoguide.CustomControls;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.databinding.BottomToolbarBinding;
import lt.lannenex.enfoguidebase.enfoguide.Adapters.ExhibitionsAdapter;
import lt.lannenex.enfoguidebase.enfoguide.Animations.CollapseUpAnimation;
import lt.lannenex.enfoguidebase.enfoguide.Animations.ExpandUpAnimation;
import lt.lannenex.enfoguidebase.enfoguide.AudioController;
import lt.lannenex.enfoguidebase.enfoguide.Core;
import lt.lannenex.enfoguidebase.enfoguide.DataManager;
import lt.lannenex.enfoguidebase.enfoguide.Interfaces.OnExhibitionSelectedListener;
import lt.lannenex.enfoguidebase.enfoguide.Models.ExhibitionModel;
import lt.lannenex.enfoguidebase.enfoguide.VideoActivity;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

import org.json.JSONObject;

public class BottomToolbar extends LinearLayout {
	private ExhibitionsAdapter _exhibitionAdapter;
	private OnExhibitionSelectedListener _onExhibitionSelectedListener;
	private ExhibitionModel _exhibitionModel;
	private AudioController _audioController;
	
	public BottomToolbar(final Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// These two instances are bound once here; the binding keeps tracking them, not any later
		// objects Core returns.
		_audioController = Core.getAudioController();
		_exhibitionModel = Core.getExhibitionModel();
		
		BottomToolbarBinding binding = DataBindingUtil.inflate(LayoutInflater.from(getContext()), R.layout.bottom_toolbar, this, true);
		binding.setAudioController(_audioController);
		binding.setExhibition(_exhibitionModel);
		
		((Button)findViewById(R.id.listItemPlayPauseIcon)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Core.getAudioController().playPause(view);
			}
		});
		
		((Button)findViewById(R.id.listItemExhibitionClose)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// With an adapter, closing is delegated to closeOpened along with this bar and the
				// listener. Without one, only the listener's onExhibitionClosed fires, and with
				// neither set the click does nothing.
				if (_exhibitionAdapter != null)
					_exhibitionAdapter.closeOpened(BottomToolbar.this, null, true, _onExhibitionSelectedListener);
				else
				    if (_onExhibitionSelectedListener != null)
				        _onExhibitionSelectedListener.onExhibitionClosed();
			}
		});
		
		((Button)findViewById(R.id.bottomInfo)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Refreshes the cached model from Core, so the map and video buttons later read
				// whatever model this click fetched.
				_exhibitionModel = Core.getExhibitionModel();
				JSONObject exhibition = _exhibitionModel.getExhibition();
				
				if (exhibition != null) {
					if (_onExhibitionSelectedListener != null) {
						_onExhibitionSelectedListener.onExhibitionSelected(exhibition);
					}
				}
			}
		});
		
		((Button)findViewById(R.id.bottomMapPosition)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				JSONObject exhibition = _exhibitionModel.getExhibition();
				
				if (exhibition != null) {
					if (_onExhibitionSelectedListener != null) {
						_onExhibitionSelectedListener.onExhibitionPosition(exhibition);
					}
				}
			}
		});

		((Button)findViewById(R.id.bottomVideo)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					JSONObject exhibition = _exhibitionModel.getExhibition();

					if (exhibition == null)
						return;

					// The Video field holds a JSON string that is parsed again; a missing key or
					// bad JSON throws and is printed below, so no screen opens.
					MediaModel video = new MediaModel(new JSONObject(exhibition.getString("Video")));
					Intent nextScreen = new Intent(context, VideoActivity.class);

					File _file = new File(Core.getFilePath(context, DataManager.getCurrentMuseumId(context), video.GetFileName()));

					// A downloaded copy for the current museum is preferred; otherwise the remote
					// URL is passed under mediaUrl.
					nextScreen.putExtra("mediaUrl", _file.exists() ? _file.getAbsolutePath() : video.getUrl());
					context.startActivity(nextScreen);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	public void setExhibitionAdapter(ExhibitionsAdapter exhibitionAdapter) {
		_exhibitionAdapter = exhibitionAdapter;
	}
	
	public void setExhibition(JSONObject exhibition) {
	}
	
	public void open() {
		startAnimation(new ExpandUpAnimation(BottomToolbar.this, 500, null));
	}
	
	public void openNoAnimation() {
		// The cast requires a LinearLayout parent. A top margin of minus the bar's height shifts
		// it up by its full height; before the first layout getHeight is 0, so no shift occurs.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)BottomToolbar.this.getLayoutParams();
		layoutParams.topMargin = -BottomToolbar.this.getHeight();
		BottomToolbar.this.setVisibility(View.VISIBLE);  
		requestLayout();
	}

	/**
	 * Audio stops at once, while the collapse animation is still playing.
	 */
	public void close() {
		startAnimation(new CollapseUpAnimation(BottomToolbar.this, 500, null));        
		Core.getAudioController().stop();
	}
	  
	public void setOnExhibitionSelectedListener(OnExhibitionSelectedListener onExhibitionSelectedListener) {
		_onExhibitionSelectedListener = onExhibitionSelectedListener;
	}

	/**
	 * This constructor does not inflate the layout, so setForTour and the buttons are unusable on
	 * views built this way.
	 */
	public BottomToolbar(Context context) {
		super(context, null);
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden info and map buttons give up their space to the
	 * remaining buttons.
	 */
	public void setForTour() {
		findViewById(R.id.bottomInfo).setVisibility(View.GONE);
		findViewById(R.id.bottomMapPosition).setVisibility(View.GONE);
	}
}
