package com.belbelio.streamline.model;

/**
 * Interface for an object that has a source reference.
 */
public interface SourceReference {
	SourceFile getSourceFile();
	/**
	 * Counts from 1; 0 means no line.
	 */
	int getStartLine();
	int getStartColumn();
}
