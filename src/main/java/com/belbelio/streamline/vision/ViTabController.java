/*
 * Keeps an ordered list of views that defines tab order and steps forward or backward through it,
 * wrapping around at both ends. A view that is not in the list is returned unchanged by either
 * step.
 */
package com.belbelio.streamline.vision;

import java.util.ArrayList;

public class ViTabController {

	private ArrayList<ViView> mViews = new ArrayList<ViView>();
	
	public ViTabController() {
		
	}
	
	public void addView(ViView view, int index) {
		// An index past the end appends; a negative index is not clamped, so ArrayList.add throws.
		index = Math.min(index, mViews.size());
		mViews.add(index, view);
	}
	
	public void removeView(ViView view) {
		mViews.remove(view);
	}
	
	public void setTabIndex(ViView view, int index) {
		if(mViews.contains(view)) {
			removeView(view);
		}
		addView(view, index);
	}
	
	public ViView getNextView(ViView currentView) {
		ViView result = null;
		
		int index = mViews.indexOf(currentView);
		if(index > -1) {
			index++;
			
			if(index >= mViews.size()) {
				index = 0;
			}
			result = mViews.get(index);
		} else {
			result = currentView;
		}
		
		return result;
	}
	
	public ViView getPreviousView(ViView currentView) {
		ViView result = null;
		
		int index = mViews.indexOf(currentView);
		if(index > -1) {
			index--;
			
			if(index < 0) {
				index = mViews.size() - 1;
			}
			result = mViews.get(index);
		} else {
			result = currentView;
		}
		
		return result;
	}
	
	public void clearTabIndexes() {
		mViews.clear();
	}
	
}
