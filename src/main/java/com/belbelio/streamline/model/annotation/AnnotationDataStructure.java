/*
 * Keeps the annotation layout for each thread. For each utid it holds a map of channel ids to
 * group ids, plus display names for channels and groups. Every accessor goes through getThread,
 * which creates an empty entry on first lookup, so even reads such as getChannels or getGroupName
 * add that utid to what getUtids returns. Group and channel lists come only from the
 * channel-to-group links, so a name added without a link never appears in them. toString walks
 * these sorted lists to print each link.
 */
package com.belbelio.streamline.model.annotation;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

public class AnnotationDataStructure {
	
	/**
	 * Holds one thread's three maps; the fields are package-visible and toString reads them
	 * directly.
	 */
	public class AnnotationThreadStructure {
		/*
		 * id to channel description 
		 */
		TIntObjectHashMap<String> mChannelNames = new TIntObjectHashMap<String>();
		/*
		 * id to group description
		 */
		TIntObjectHashMap<String> mGroupNames = new TIntObjectHashMap<String>();
		/*
		 * channel id to group id
		 */
		TIntIntHashMap mGrouping = new TIntIntHashMap();
	}
	
	/*
	 * utid to thread structure
	 * 
	 */
	private TIntObjectHashMap<AnnotationThreadStructure> mStructure = new TIntObjectHashMap<AnnotationThreadStructure>();
	
	public int[] getUtids() {
		// The order follows the hash map and is not sorted.
		return mStructure.keys();
	}
	
	/**
	 * Never returns null; a missing utid gets a new empty structure that is stored, not just
	 * returned.
	 */
	public AnnotationThreadStructure getThread(int utid) {
		AnnotationThreadStructure thread = mStructure.get(utid);
		
		if (thread == null) {
			thread = new AnnotationThreadStructure();
			mStructure.put(utid, thread);
		}
		
		return thread;
	}
	
	public void addThread(int utid, AnnotationThreadStructure thread) {
		mStructure.put(utid, thread);
	}
	
	/**
	 * A channel that was never linked yields the int map's no-entry value rather than an error, so
	 * it looks like a real group with that id; containsChannel tells the two apart.
	 */
	public int getGroup(int utid, int channel) {
		final AnnotationThreadStructure thread = getThread(utid);
		return thread.mGrouping.get(channel);
	}
	
	/**
	 * Collects the group id of every linked channel, without duplicates and in ascending order;
	 * e.g. links 1->5, 2->3 and 3->5 give [3, 5].
	 */
	public int[] getGroups(int utid) {
		/*
		 * sorted set
		 */
		final SortedSet<Integer> groups = new TreeSet<Integer>();
		for (final int channel : getChannels(utid)) {
			final int group = getGroup(utid, channel);
			groups.add(new Integer(group)); // unique id
		}
		
		// The boxed, sorted set is copied into a primitive array so callers get plain ints.
		final Integer[] integers = groups.toArray(new Integer[groups.size()]);
		int[] copy = new int[integers.length];
		for (int i = 0; i < integers.length ; ++i) {
			copy[i] = integers[i];
		}
		
		return copy;
	}
	
	public  int[] getChannels(int utid) {
		final AnnotationThreadStructure thread = getThread(utid);
		// Only channels that have a link are listed, even if other channels have names; the keys
		// are sorted because hash order is arbitrary.
		final int[] result = thread.mGrouping.keys();
		Arrays.sort(result);
		return result;
	}
	
	public void link(int utid, int channel, int group) {
		final AnnotationThreadStructure thread = getThread(utid);
		// A channel belongs to one group at a time, so relinking it replaces the old group.
		thread.mGrouping.put(channel, group);
	}
	
	public boolean containsChannel(int utid, int channel, int group) {
		final AnnotationThreadStructure thread = getThread(utid);
		
		// The key is checked first so that an unlinked channel, whose lookup returns the no-entry
		// value, is not reported as a member of a group with that id.
		if (thread.mGrouping.containsKey(channel)) {
			final int foundGroupId = thread.mGrouping.get(channel);
			if (foundGroupId == group) {
				return true;
			}
		}
		return false;
	}
	
	public void addChannelName(int utid, int channel, String name) {
		final AnnotationThreadStructure thread = getThread(utid);
		thread.mChannelNames.put(channel, name);
	}

	
	public String getChannelName(int utid, int channel) {
		final AnnotationThreadStructure thread = getThread(utid);
		String result = thread.mChannelNames.get(channel);
		// A missing name becomes "" so callers never receive null.
		if (null == result)
			result = "";
		return result;
	}
	
	public void addGroupName(int utid, int group, String name) {
		final AnnotationThreadStructure thread = getThread(utid);
		thread.mGroupNames.put(group, name);
	}

	public String getGroupName(int utid, int group) {
		final AnnotationThreadStructure thread = getThread(utid);
		String result = thread.mGroupNames.get(group);
		if (null == result)
			result = "";
		return result;
	}
	
	@Override
	public String toString() {
		String result = "";
		// Lines are ordered by utid in hash order, then by ascending group, then by ascending
		// channel. Each group scans all of the thread's channels, so the work is groups times
		// channels per thread.
		for (final int utid : getUtids()) {
			final AnnotationThreadStructure thread = getThread(utid);
			for (final int group : getGroups(utid)) {
				for (int channel : getChannels(utid)) {
					if (containsChannel(utid, channel, group)) {
						final String groupName = thread.mGroupNames.get(group);
						final String channelName = thread.mChannelNames.get(channel);
						final String connection = "utid=" + utid + ", group=" + groupName + "(" + group + "), channel=" + channelName + " (" + channel + ")\n";
						result = result.concat(connection);
					}
				}
			}
		}
		return result;
	}
}
