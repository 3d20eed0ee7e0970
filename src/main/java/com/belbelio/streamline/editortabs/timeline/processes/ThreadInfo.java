/*
 * Describes one thread list entry: a label, an id, and selection, process and annotation flags. By
 * default the id is -1, the description is empty and all flags are false.
 */
package com.belbelio.streamline.editortabs.timeline.processes;

public class ThreadInfo {
	public String	description;
	public int		id;
	public boolean	selected;
	public boolean	isProcessId;
	public boolean	isAnnotation;

	public ThreadInfo() {
		selected = false;
		isProcessId = false;
		isAnnotation = false;
		id = -1;
		description = "";
	}

	public ThreadInfo(boolean isAnnotation, String description, int id) {
		selected = false;
		isProcessId = false;
		this.description = description;
		this.id = id;
		this.isAnnotation = isAnnotation;
	}

	/**
	 * Differs from the other constructor only by argument order; the trailing boolean sets
	 * isProcessId rather than isAnnotation.
	 */
	public ThreadInfo(String description, int id, boolean process) {
		selected = false;
		isProcessId = false;
		this.description = description;
		this.id = id;
		isProcessId = process;
	}
}
