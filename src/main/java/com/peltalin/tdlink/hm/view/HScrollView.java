/*
 * A horizontal scroll view that hands its layout and scroll changes to one optional listener.
 */
package com.peltalin.tdlink.hm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import listener.ScrollViewListener;

public class HScrollView extends HorizontalScrollView {
	private ScrollViewListener scrollViewListener = null;
	
	public HScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// With no listener set, both callbacks do only the default work; the scroll callback also
		// passes this view, so one listener can tell several views apart.
		if(scrollViewListener != null){
			scrollViewListener.onLayoutChanged(changed, left, top, right, bottom);
		}
	}
	
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if(scrollViewListener != null){
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
	
	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}
}
