/*
 * A TextView whose two constructors both apply a font from the app's assets.
 */
package lt.lannenex.enfoguidebase.enfoguide.CustomControls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {
	private Typeface normalFont;
	private Typeface boldFont;

	private Context context;

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setTypeface(getNormalFont());
	}

	public CustomTextView(Context context) {
		super(context);
		this.context = context;
		setTypeface(getNormalFont());
	}
	
	/**
	 * Loads the asset on first use and keeps it for this instance only; other views do not share
	 * it.
	 */
	private Typeface getNormalFont()
	{
		if (null == normalFont)				
			normalFont = Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-C.ttf");
		
		return normalFont;
	}
}
