/*
 * An ImageView that shows a media image. It decodes the image from a local file when one exists;
 * otherwise it hands itself, the target size and the local path to an ApiRequestMediaImage task
 * that fetches the URL. It also paints the translated caption over its bottom-left corner.
 * setRequiredSize must be called before setMedia, since the size is read when the image is loaded;
 * until then both values are 0.
 */
package lt.lannenex.enfoguidebase.enfoguide.CustomControls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Core;
import lt.lannenex.enfoguidebase.enfoguide.api.ApiRequestMediaImage;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

public class ImageViewFromUrl extends ImageView {
	private MediaModel mMediaModel;

	private int mRequiredWidth;
	private int mRequiredHeight;

	private String mUrl;

	private String mTitle;

	private boolean mPreviewEnabled = true;

	public ImageViewFromUrl(Context context) {
		super(context, null, 0);
	}

	public ImageViewFromUrl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewFromUrl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Recycles the bitmap only when the drawable is bitmap-backed; the view must not draw
	 * afterwards, and any failure is printed.
	 */
	public void destroy() {
		try {
			Drawable drawable = this.getDrawable();
			if (drawable instanceof BitmapDrawable)
				if (((BitmapDrawable) drawable).getBitmap() != null)
					((BitmapDrawable) drawable).getBitmap().recycle();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// With no caption, only the image is drawn.
		if (mTitle != null) {

			Paint paint = new Paint();
			Rect bounds = new Rect();
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			paint.setTextSize(60);

			Typeface tf = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/Ubuntu-C.ttf");

			paint.setTypeface(tf);

			paint.getTextBounds(mTitle, 0, mTitle.length(), bounds);

			Paint backPaint = new Paint();
			backPaint.setColor(getResources().getColor(R.color.colorBackgroundTransparent));

			// The backing box runs from x 10 to 10 px past the text width, and up from the bottom
			// edge by the text-bounds height; the text baseline sits on that edge. Example: text
			// 200 px wide gives a box from 10 to 220.
			canvas.drawRect(10, canvas.getHeight() - bounds.height(), 20 + bounds.width(), canvas.getHeight(), backPaint);
			canvas.drawText(mTitle, 10, canvas.getHeight(), paint);
		}
	}

	public void setMedia(MediaModel mediaModel, int museumId) {
		mTitle = Core.getTranslation(getContext(), mediaModel.getCaption());
		mMediaModel = mediaModel;

		String localFilePath;
		// A positive museumId picks that museum's storage path; 0 or less uses the general path.
		if (museumId > 0)
			localFilePath = Core.getFilePath(getContext(), museumId, mediaModel.GetFileName());
		else
			localFilePath = Core.getFilePath(getContext(), mediaModel.GetFileName());

		File existingFile = new File(localFilePath);

		if (existingFile.exists()) {
			setImageBitmap(ApiRequestMediaImage.decodeSampledBitmapFromFile(localFilePath, mRequiredWidth, mRequiredHeight));
		} else {
			new ApiRequestMediaImage(this, new Rect(0, 0, mRequiredWidth, mRequiredHeight), localFilePath).execute(mediaModel.getUrl());
		}
	}

	public void setRequiredSize(int w, int h) {
		mRequiredWidth = w;
		mRequiredHeight = h;
	}

	public void disablePicturePreview() {
		mPreviewEnabled = false;
	}
}
