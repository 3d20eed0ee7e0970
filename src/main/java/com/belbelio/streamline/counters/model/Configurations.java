/*
 * Holds the counter configuration read from a target or a file, as CounterGroups named after the
 * categories of the counters in them. loadDocument first marks every stock counter as not in use.
 * Then, for each valid configuration element, it files the TargetCounter under its category's
 * group and swaps it into the matching StockCounter from the owner's events, marking it in use.
 * The owner's events must therefore be loaded before any configuration is loaded. save writes
 * every group's counters back as one configurations document.
 */
package com.belbelio.streamline.counters.model;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.application.StreamlinePlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Configurations extends ArrayList<CounterGroup> {
	private static final int CURRENT_REVISION = 3;
	
	private static final String TAG_CONFIGURATIONS = "configurations"; //$NON-NLS-1$
	private static final String ATTR_VERSION = "version"; //$NON-NLS-1$
	private static final String ATTR_REVISION = "revision"; //$NON-NLS-1$

	public static final String TAG_CONFIGURATION = "configuration"; //$NON-NLS-1$
	
	private CounterConfiguration mOwner;
	private boolean mDirty;

	public Configurations(CounterConfiguration owner) {
		mOwner = owner;
	}
	
	public void load() throws IOException {
		XMLParser in = null;
		try {
			in = new XMLParser(new ByteArrayInputStream(mOwner.getTarget().requestXML(TAG_CONFIGURATION)));
			loadDocument(in);
		} finally {
			FileUtils.ignoredClose(in);
		}
	}

	public void loadDocument(XMLParser in) throws IOException {
		// The earlier groups are cleared and every stock counter is reset, so a load replaces the
		// earlier state instead of adding to it.
		clear();
		for (Category category : mOwner.getEvents().getCategories()) {
			for (StockCounter sc : category) {
				sc.setAllTargetCountersNotInUse();
			}
		}
		HashMap<String, StockCounter> stockCounterMap = mOwner.getEvents().getStockCounterMap();

		String tag;
		while ((tag = in.nextTag()) != null) {
			if (TAG_CONFIGURATIONS.equals(tag)) {
				final String marker = in.getMarker();
				while ((tag = in.nextTag(marker)) != null) {
					if (TAG_CONFIGURATION.equals(tag)) {
						TargetCounter tc = new TargetCounter(in);
						if (tc.isValid(mOwner.getCounterNames())) {
							// A counter whose key is not in the stock counter map lands in a group
							// named "".
							String name = getCounterGroupName(mOwner, tc);

							CounterGroup group = getCounterGroup(name);
							if (group == null) {
								group = new CounterGroup(name);
								add(group);
							}
							group.add(tc);

							String key = tc.getKey();
							StockCounter sc = stockCounterMap.get(key);
							if (sc != null) {
								// The parsed counter takes the stock counter's slot and is marked
								// in use; when no stock counter matches, it still sits in its
								// group, not in use.
								sc.replace(tc);
								tc.setInUse(true);
							} else {
								StreamlinePlugin.error(new StringBuilder().append("Unable to locate ").append(key).toString()); //$NON-NLS-1$
							}
						}
					} else {
						in.skip();
					}
				}
			} else {
				in.skip();
			}
		}
		// A completed load leaves the configurations clean; an exception part-way leaves the flag
		// as it was.
		mDirty = false;
	}
	
	public boolean isDirty() {
		return mDirty;
	}
	
	private String getCounterGroupName(CounterConfiguration config, TargetCounter counter) {
		StockCounter sc = config.getEvents().getStockCounterMap().get(counter.getKey());
		if (sc != null) {
			return sc.getCategory().getName();
		}
		return ""; //$NON-NLS-1$ 
	}

	public CounterGroup getCounterGroup(String name) {
		// Linear search by exact, case-sensitive name; null if no group matches.
		for (CounterGroup group : this) {
			if (group.getName().equals(name)) {
				return group;
			}
		}
		return null;
	}

	public void save(OutputStream stream) throws IOException {
		XMLGenerator xml = new XMLGenerator(stream);
		xml.startDocument();
		save(xml);
		xml.endDocument();
		// The generator is closed only after a successful write, since it is not in a finally.
		xml.close();
	}
	
	private void save(XMLGenerator xml) throws IOException {
		xml.startTag(TAG_CONFIGURATIONS);
		// Version is written as 1 and revision as CURRENT_REVISION, 3.
		xml.addAttribute(ATTR_VERSION, 1);
		xml.addAttribute(ATTR_REVISION, CURRENT_REVISION);
		for (CounterGroup group : this) {
			for (TargetCounter counter : group) {
				counter.saveAsTargetConfiguration(xml);
			}
		}
		xml.endTag();
	}
}
