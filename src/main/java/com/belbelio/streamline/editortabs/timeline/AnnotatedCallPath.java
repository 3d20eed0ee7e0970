/*
 * Wraps a CallPath with a flag marking it as an annotation, and classifies it as a process when
 * the path is a root and as a thread otherwise.
 */
package com.belbelio.streamline.editortabs.timeline;

import com.belbelio.streamline.model.CallPath;

public class AnnotatedCallPath {

	private CallPath mCallPath;
	private boolean mIsAnnotation;

	public AnnotatedCallPath(CallPath callPath, boolean isAnnotation) {
		mCallPath = callPath;
		mIsAnnotation = isAnnotation;
	}

	public String getName() {
		return mCallPath.getName();
	}

	public CallPath getCallPath() {
		return mCallPath;
	}

	public boolean isProcess() {
		return mCallPath.isRoot();
	}

	public boolean isThread() {
		return !mCallPath.isRoot();
	}

	public boolean isAnnotation() {
		return mIsAnnotation;
	}

}
