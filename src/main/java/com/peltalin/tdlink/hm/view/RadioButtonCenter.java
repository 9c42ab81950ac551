/*
 * A radio button that hides its standard button image and instead draws a drawable from its
 * styleable, centered horizontally and placed vertically by the button's gravity.
 */
package com.peltalin.tdlink.hm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import app.res.Styleables;

public class RadioButtonCenter extends RadioButton {
	Drawable drawable;

	public RadioButtonCenter(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray attributes = context.obtainStyledAttributes(attrs,
				Styleables.RadioButtonCenter, 0, 0);
		// Index 0 of the styleable is the drawable; a missing attribute leaves drawable null and
		// nothing extra is drawn.
		drawable = attributes.getDrawable(0);
		// The transparent button drawable removes the default circle, so only the drawable painted
		// in onDraw shows.
		setButtonDrawable(android.R.color.transparent);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (drawable != null){
			drawable.setState(getDrawableState());
			final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
			int height = drawable.getIntrinsicHeight();

			int y = 0;

			// Top or unset vertical gravity keeps y at 0; centered in a 48 px tall view, a 24 px
			// drawable gets y = (48 - 24) / 2 = 12.
			switch (verticalGravity) {
			case Gravity.BOTTOM:
				y = getHeight() - height;
				break;
			case Gravity.CENTER_VERTICAL:
				y = (getHeight() - height) / 2;
				break;
			}

			int width = drawable.getIntrinsicWidth();

			int x = (getWidth() - width) / 2;
			drawable.setBounds(x, y, x + width, y + height);
			drawable.draw(canvas);
		}
	}

}
