/*
 * An EditText whose three constructors each apply a font loaded from the app's assets, so inflated
 * fields and fields built in code look alike.
 */
package lt.lannenex.enfoguidebase.enfoguide.CustomControls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText {
	private Typeface normalFont;
	private Typeface boldFont;

	private Context context;

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setTypeface(getNormalFont());
	}

	public CustomEditText(Context context) {
		super(context);
		this.context = context;
		setTypeface(getNormalFont());
	}
	
	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setTypeface(getNormalFont());
	}
	
	/**
	 * The font is cached in a field of this instance only, so every new field loads the asset
	 * again.
	 */
	private Typeface getNormalFont()
	{
		if (null == normalFont)				
			normalFont = Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-C.ttf");
		
		return normalFont;
	}
}
