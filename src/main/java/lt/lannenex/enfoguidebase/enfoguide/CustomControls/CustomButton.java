/*
 * A Button whose constructors apply a font loaded from the app's assets; the typeface is cached
 * per instance, so each new button reads the asset file once.
 */
package lt.lannenex.enfoguidebase.enfoguide.CustomControls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {
	private Typeface normalFont;
	private Context context;

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setTypeface(getNormalFont());
	}

	public CustomButton(Context context) {
		super(context);
		this.context = context;
		setTypeface(getNormalFont());
	}
	
	private Typeface getNormalFont()
	{
		if (null == normalFont)				
			normalFont = Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-C.ttf");
		
		return normalFont;
	}
}
