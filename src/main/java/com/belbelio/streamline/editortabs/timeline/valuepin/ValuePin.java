/*
 * Holds three integer fields, each -1 by default and all set together by the constructor.
 */
package com.belbelio.streamline.editortabs.timeline.valuepin;

public class ValuePin {
	public int coreId = -1;
	public int index = -1;
	public int scale = -1;

	public ValuePin(int aCoreId, int aIndex, int aScale) {
		coreId = aCoreId;
		index = aIndex;
		scale = aScale;
	}
}
