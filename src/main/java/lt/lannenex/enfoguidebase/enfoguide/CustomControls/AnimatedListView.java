/*
 * A ListView that can block drag scrolling and can animate moving a block of rows to a new
 * position. moveItem hides the moving rows and the rows they pass, snapshots each group into a
 * bitmap, and starts a runnable. Every 16 ms that runnable steps the two bitmaps in opposite
 * directions, and dispatchDraw paints them over the list. When both bitmaps reach their targets,
 * the rows are shown again, the adapter (which must be an ExhibitionsAdapter) reorders its data
 * through moveToPosition, and afterEvent is posted. init must run first, because the screen sizes
 * it stores set bitmap widths and off-screen targets.
 */
package lt.lannenex.enfoguidebase.enfoguide.CustomControls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Adapters.ExhibitionsAdapter;
import lt.lannenex.enfoguidebase.enfoguide.ContainerActivity;

public class AnimatedListView extends ListView {
	/**
	 * Pixels that each animation frame moves both bitmaps, until they come near their targets.
	 */
	private static int MAINSPEED = 10;
	private boolean lockedScroll;
	private int screenW;
	private int screenH;
	private Runnable animationRunnable;
	
	/**
	 * Target, current top and per-frame step of the bitmap that holds the rows being moved; the
	 * matching fields ending in 2 track the displaced rows, which travel the other way.
	 */
	private int destinationY;
	private int posY;
	private int speedY;
	private Bitmap movingBmp;
	private ArrayList<View> movingItemsViews;
	private ArrayList<View> movingViews;
	
	private int destinationY2;
	private int posY2;
	private int speedY2;
	private Bitmap movingBmp2;
	
	private int heightWithSeparator;

	public AnimatedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnimatedListView(Context context) {
		super(context);
		init();
	}

	public AnimatedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void setActivity(Activity activity) {
		init();
	}
	
	/**
	 * Must run before moveItem: screenW sets the bitmap width, and screenH is the start or end
	 * point for rows outside the visible range. ContainerActivity.MainContainer must already be
	 * set.
	 */
	public void init() {
	    Display display = ((WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenW = size.x;
	    
		Rect rect = new Rect();
		Window window;
		window = ContainerActivity.MainContainer.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		// visible height of the application window
		screenH = rect.height();
	}
	
	public void lockScroll() {
		lockedScroll = true;
	}
	
	public void unlockScroll() {
		lockedScroll = false;
	}

	/**
	 * Only ACTION_MOVE is swallowed while locked, so down and up events still reach the rows: taps
	 * keep working, but dragging cannot scroll.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE && lockedScroll)
			return true;
		return super.dispatchTouchEvent(ev);
	}
	
	protected void dispatchDraw(Canvas canvas) {
	    // Children are drawn first and the two bitmaps after them, so the sliding snapshots cover
	    // the hidden rows beneath.
	    super.dispatchDraw(canvas);
	    if (movingBmp != null)
	    	canvas.drawBitmap(movingBmp, 0, posY, null);
	    if (movingBmp2 != null)
	    	canvas.drawBitmap(movingBmp2, 0, posY2, null);
	}
	
	/**
	 * A visible position returns the attached child; any other position gets a freshly built
	 * adapter view. Example: first visible 5 with 4 children covers positions 5 to 8, so pos 6 is
	 * child 1 and pos 10 is a new view.
	 */
	public View getViewByPosition(int pos) {
	    final int firstListItemPosition = this.getFirstVisiblePosition();
	    final int lastListItemPosition = firstListItemPosition + this.getChildCount() - 1;
	    if (pos < firstListItemPosition || pos > lastListItemPosition )
	        return this.getAdapter().getView(pos, null, this);
	    else {
	        final int childIndex = pos - firstListItemPosition;
	        return this.getChildAt(childIndex);
	    }
	}
	
	private final static int UNBOUNDED = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	/**
	 * Row 0's height plus the divider; every row is treated as this tall when bitmaps are stacked
	 * and targets are computed.
	 */
	private int getHeightWithSeparator() {
		View v = getViewByPosition(0);
		v.measure(UNBOUNDED, UNBOUNDED);
		return v.getMeasuredHeight() + getDividerHeight();
	}
	
	/**
	 * Each view is measured and drawn into its own bitmap, then copied into the strip at i ×
	 * heightWithSeparator. An empty array gives zero height, which Bitmap.createBitmap rejects;
	 * that failure, like any other, is printed and replaced by a blank one-row bitmap.
	 */
	private Bitmap loadBitmapFromViews(View[] views) {
		Bitmap b;
		try {
			b = Bitmap.createBitmap(screenW, heightWithSeparator * views.length, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			for (int i = 0; i < views.length; i++) {
				View v = views[i];
				v.measure(UNBOUNDED, UNBOUNDED);
				Bitmap b1 = Bitmap.createBitmap(screenW, v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
				Canvas c1 = new Canvas(b1);
				v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
				v.draw(c1);
				c.drawBitmap(b1, 0, heightWithSeparator * i, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			b = Bitmap.createBitmap(screenW, heightWithSeparator, Bitmap.Config.ARGB_8888);
		}
		return b;
	}
	
	private Runnable getTwoMovingBitmapAnimationRunnable(final int oldPosition, final int newPosition, final int itemsCount, final Runnable afterEvent) {
		return new Runnable() {
			@Override
			public void run() {
				// Within three steps of the target, the step drops to ±1 so the last pixels creep
				// in; the >1 check also prevents division by zero. Example: speed 10 with 25 px
				// left gives 25 < 30, so speed becomes 1.
				if (Math.abs(posY - destinationY) < Math.abs(speedY) * 3 && Math.abs(speedY) > 1) {
					speedY = speedY / Math.abs(speedY);
				}
				if (Math.abs(posY2 - destinationY2) < Math.abs(speedY2) * 3 && Math.abs(speedY2) > 1) {
					speedY2 = speedY2 / Math.abs(speedY2);
				}
				if (posY != destinationY) {
					// A step that would pass the target lands exactly on it, so the equality test
					// below can end the animation.
					if (speedY > 0 && posY + speedY > destinationY || speedY < 0 && posY + speedY < destinationY)
						posY = destinationY;
						else
						posY = posY + speedY;
				}
				else {
					speedY = 0;
				}
				if (posY2 != destinationY2) {
					if (speedY2 > 0 && posY2 + speedY2 > destinationY2 || speedY2 < 0 && posY2 + speedY2 < destinationY2)
						posY2 = destinationY2;
						else
						posY2 = posY2 + speedY2;
				}
				else {
					speedY2 = 0;
				}
				// Once both bitmaps arrive, the rows are restored and the snapshots dropped, then
				// the adapter reorders its data before afterEvent runs 50 ms later.
				if (posY == destinationY && posY2 == destinationY2) {
					for (int i = 0; i < movingItemsViews.size(); i++) {
						movingItemsViews.get(i).setVisibility(VISIBLE);
					}
					for (int i = 0; i < movingViews.size(); i++) {
						movingViews.get(i).setVisibility(VISIBLE);
					}
					movingBmp = null; // free
					movingBmp2 = null; // free
					ExhibitionsAdapter a = (ExhibitionsAdapter)getAdapter();
					a.moveToPosition(oldPosition, newPosition, itemsCount);
					invalidate();
					postDelayed(afterEvent, 50);
				}
				else {
					invalidate();
					// The runnable reposts itself through the field about every 16 ms until both
					// bitmaps arrive.
					postDelayed(animationRunnable, 16);
				}
			}
		};
	}
	
	/**
	 * Hides itemsCount rows starting at oldPosition, plus the rows between them and newPosition,
	 * snapshots both groups and starts the frame loop. Example: old 2, new 5, count 1 gives
	 * fromPos 3 and toPos 6, so rows 3 to 5 slide up one row while row 2 slides down.
	 */
	public void moveItem(final int oldPosition, final int newPosition, int itemsCount, final Runnable afterEvent) {
		
		movingViews = new ArrayList<View>();
		movingItemsViews = new ArrayList<View>();

		for (int i = 0; i < itemsCount; i++) {
			View v = getViewByPosition(oldPosition + i);
			v.setVisibility(INVISIBLE);
			movingItemsViews.add(v);
		}
		
		heightWithSeparator = getHeightWithSeparator();
		
		int lastPos = getLastVisiblePosition();
		int fromPos, toPos;
		if (oldPosition < newPosition) {
			fromPos = oldPosition + itemsCount;
		} else {
			fromPos = newPosition;
		}
		if (oldPosition < newPosition) {
			toPos = newPosition + itemsCount;
		} else {
			toPos = oldPosition;
		}
		// Caps the displaced range at twice the last visible position; for example, lastPos 7
		// stops the loop at row 13.
		if (toPos > lastPos * 2) {
			toPos = lastPos * 2;
		}

		for (int i = fromPos; i < toPos; i++) {
			View v = getViewByPosition(i);
			movingViews.add(v);
			v.setVisibility(INVISIBLE);
		}
		
		// Moving up, the block goes to newPosition's offset and the displaced rows move down by
		// the block's height. Moving down past the screen, either target becomes the bottom edge
		// screenH.
		if (oldPosition > newPosition) {
			destinationY = heightWithSeparator * newPosition;
			destinationY2 = heightWithSeparator * itemsCount + movingViews.get(0).getTop();
		} else {
			if (lastPos >= newPosition)
				destinationY = heightWithSeparator * newPosition;
			else
				destinationY = screenH;
			if (fromPos <= lastPos)
				destinationY2 = movingViews.get(0).getTop() - heightWithSeparator * itemsCount;
			else
				destinationY2 = screenH - heightWithSeparator * itemsCount;
		}
		
		// Rows beyond the last visible one start from the bottom edge rather than from their own
		// top.
		if (oldPosition <= lastPos) {
			posY = movingItemsViews.get(0).getTop();
		}
		else {
			posY = screenH;
		}
		if (fromPos <= lastPos) {
			posY2 = movingViews.get(0).getTop();
		}
		else {
			posY2 = screenH;
		}
		
		movingBmp = loadBitmapFromViews(movingItemsViews.toArray(new View[movingItemsViews.size()]));
		movingBmp2 = loadBitmapFromViews(movingViews.toArray(new View[movingViews.size()]));
		// The signs are opposite: moving down, the block steps by +10 and the displaced rows by
		// −10.
		int direction = oldPosition < newPosition ? 1 : -1;
		speedY = MAINSPEED * direction;
		speedY2 = MAINSPEED * - 1 * direction;
		
		animationRunnable = getTwoMovingBitmapAnimationRunnable(oldPosition, newPosition, itemsCount, afterEvent);
		postDelayed(animationRunnable, 16);
	}
	
	/**
	 * Recycles the exhibitionBackground bitmap of each visible row; those rows must not be drawn
	 * again afterwards, because a recycled bitmap cannot be drawn.
	 */
	public void destroy() {
		int lastPos = getLastVisiblePosition();
		for (int i = getFirstVisiblePosition(); i <= lastPos; i++) {
			ImageView ib = (ImageView)getViewByPosition(i).findViewById(R.id.exhibitionBackground);
			if (ib != null) {
			BitmapDrawable drawable = (BitmapDrawable)ib.getDrawable();
				if (drawable != null) {
					Bitmap bitmap = drawable.getBitmap();
					if (bitmap != null)
						bitmap.recycle();
				}
			}
		}
	}
}
