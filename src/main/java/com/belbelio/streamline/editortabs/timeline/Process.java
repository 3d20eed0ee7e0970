package com.belbelio.streamline.editortabs.timeline;

import java.util.ArrayList;

/**
 * Represents a process: an annotated call path together with its child
 * call paths.
 */
public class Process {

	private AnnotatedCallPath mAcp;
	
	/**
	 * Starts empty; addChild appends in call order and keeps duplicates.
	 */
	private ArrayList<AnnotatedCallPath> mChildren = new ArrayList<AnnotatedCallPath>();
	
	public Process(AnnotatedCallPath acp) {
		setAnnotatedCallPath(acp);
	}
	
	public AnnotatedCallPath annoatedCallPath() {
		return mAcp;
	}
	
	public void setAnnotatedCallPath(AnnotatedCallPath acp) {
		mAcp = acp;
	}

	/**
	 * Returns the internal list itself, so changes made through it alter this process.
	 */
	public ArrayList<AnnotatedCallPath> children() {
		return mChildren;
	}
	
	public void addChild(AnnotatedCallPath acp) {
		mChildren.add(acp);
	}
	
}
