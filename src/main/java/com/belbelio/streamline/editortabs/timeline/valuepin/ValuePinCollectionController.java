/*
 * Supplies a Comparator for ValuePinView objects whose compare method returns 0 for any two views.
 */
package com.belbelio.streamline.editortabs.timeline.valuepin;

import java.util.Comparator;

public class ValuePinCollectionController implements Comparator<ValuePinView> {

	@Override
	public int compare(ValuePinView o1, ValuePinView o2) {
		return 0;
	}
	
}
