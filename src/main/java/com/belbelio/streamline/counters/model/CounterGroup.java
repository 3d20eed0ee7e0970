/*
 * A named list of target counters; Configurations makes one per category name.
 */
package com.belbelio.streamline.counters.model;

import java.util.ArrayList;

public class CounterGroup extends ArrayList<TargetCounter> {
	private String mName;

	public CounterGroup(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
